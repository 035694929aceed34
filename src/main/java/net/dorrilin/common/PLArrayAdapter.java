package net.dorrilin.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;

/**
 * Base class for arrays of views where the list objects can be filtered.
 */
public abstract class PLArrayAdapter<H, I extends PLFilter.PLFilterable> extends ArrayAdapter
{
    /**
     * What meta-view index the first additional item type index begins at (if the subclass uses
     * more views than HEADER and ITEM, then its corresponding getViewTypeCount() method should
     * return its total number of views PLUS FIRST_ADDITIONAL_ITEM_INDEX
     */
    protected final static int FIRST_ADDITIONAL_ITEM_INDEX = 2;

    /**
     * The original list of source items
     */
    protected List base;

    /*
     * The type constants used to identify the fixed view types introduced herein.  Subclasses
     * adding further view types start at FIRST_ADDITIONAL_ITEM_INDEX.
     */
    protected static final int HEADER = 0;
    protected static final int ITEM = 1;

    protected static final int UNKNOWN = -1;

    protected Class<H> headerType;
    protected Class<I> itemType;
    protected PLFilter filter;

    public PLArrayAdapter()
    {
        this(Lists.newArrayList(), null, null);
    }

    public PLArrayAdapter(List objects)
    {
        this(objects, null, null);
    }

    public PLArrayAdapter(Class<H> headerType, Class<I> itemType)
    {
        this(Lists.newArrayList(), headerType, itemType);
    }

    public PLArrayAdapter(List objects, Class<H> headerType, Class<I> itemType)
    {
        super(PLApplication.getContext(), 0, objects);
        // base holds the full unfiltered list, copied here, while the superclass list is what is
        // displayed. The public mutators change both lists; the underscore methods change only the
        // displayed one.
        base = Lists.newArrayList(objects);
        this.headerType = headerType;
        this.itemType = itemType;
    }

    public void reset()
    {
        // Restores every base item, undoing any filter.
        _clear();
        _addAll(base);
    }

    @Override
    public void add(Object object)
    {
        super.add(object);
        base.add(object);
    }

    @Override
    public void addAll(Collection collection)
    {
        for (Object object : collection)
            add(object);
    }

    @Override
    public void addAll(Object... items)
    {
        addAll(Lists.newArrayList(items));
    }

    @Override
    public void insert(Object object, int index)
    {
        // index is a displayed position; in base the object goes before the item shown there.
        int baseIndex = index < getCount() ? base.indexOf(getItem(index)) : base.size();
        super.insert(object, index);
        base.add(baseIndex, object);
    }

    @Override
    public void remove(Object object)
    {
        super.remove(object);
        // Removes only the first equal occurrence from each list.
        base.remove(object);
    }

    public void removeAll(Collection objects)
    {
        for (Object object : objects)
            remove(object);
    }


    /**
     * Get the item at content_index among the items whose class is exactly itemType, ignoring
     * "extraneous" objects like headers or section titles.  For instance, with a student list
     * holding some students and some section titles, this returns the content_index th student
     * object (ignoring the section titles, which aren't students).  If there is no such item,
     * the item at content_index in the whole list is returned.
     *
     * @param content_index the 0-based index of the item to return AMONG THOSE OF TYPE itemType
     * @return the matching object
     */
    public Object getContentItem(int content_index)
    {
        Object item;
        int x = 0;

        for (int i=0; i<base.size(); i++)
        {
            item = base.get(i);
            // Matching is by exact class, so subclasses of itemType are skipped, unlike
            // getItemViewType, which uses isInstance. For example, in [H, S, S, H, S] index 2
            // returns the S at position 4.
            if (item.getClass().equals(itemType))
            {
                if (x == content_index)
                {
                    return item;
                }
                x++;
            }
        }

        // Fallback is the raw position. A null itemType always reaches this line, and an index
        // past the end throws IndexOutOfBoundsException.
        item = base.get(content_index);
        return item;
    }

    public int contentSize()
    {
        int count = 0;

        for (int i=0; i<base.size(); i++)
        {
            Object item = base.get(i);
            if (item.getClass().equals(itemType))
                count++;
        }

        return count;
    }

    @Override
    public void clear()
    {
        super.clear();
        base.clear();
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Headers are not clickable, which is also why areAllItemsEnabled returns false.
        return getItemViewType(position) != HEADER;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }


    @Override
    public int getItemViewType(int position)
    {
        Object item = getItem(position);
        // Without headerType everything is ITEM. With it, objects that are neither header nor
        // itemType get UNKNOWN (-1), which ListView treats as a view type it does not recycle.
        return
            headerType != null ? (headerType.isInstance(item) ? HEADER : (itemType != null && !itemType.isInstance(item) ? UNKNOWN : ITEM)) : ITEM;
    }

    @Override
    public int getViewTypeCount()
    {
        // Gives 3 types: HEADER 0, ITEM 1, and index 2.
        return FIRST_ADDITIONAL_ITEM_INDEX + 1;
    }

    public List getAllItems()
    {
        List items = new ArrayList();

        for (int i = 0; i < base.size(); i++)
        {
            // Told apart on the base item as getItemViewType tells headers, since a filter can hide
            // it from the displayed list.
            int viewType = headerType != null && headerType.isInstance(base.get(i)) ? HEADER : ITEM;

            if (viewType != HEADER)
                items.add(base.get(i));
        }

        return items;
    }

    @Override
    public PLFilter getFilter()
    {
        // Built once and holds a reference to base, so it sees later additions.
        if (filter == null)
            filter = new PLFilter(this, base, headerType, itemType);
        return filter;
    }

    void _add(Object object)
    {
        super.add(object);
    }

    void _addAll(Collection objects)
    {
        for (Object object : objects)
            super.add(object);
    }

    void _remove(Object object)
    {
        super.remove(object);
    }

    void _clear()
    {
        super.clear();
    }

    void _insert(Object object, int index)
    {
        super.insert(object, index);
    }
}
