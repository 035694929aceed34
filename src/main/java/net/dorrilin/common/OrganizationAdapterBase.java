/*
 * Backs lists of organizations that mix header strings, AllStatusRow status lines and
 * organizations. An organization can be wrapped in OrganizationWrapper to pick a two-line row
 * showing its status or its first address line. getItemViewType maps each item's class to a row
 * type, and getView inflates and fills the layout for that type. getView also starts an
 * OrganizationImageLoader for any missing thumbnail, using loadingImages so each path is
 * downloaded once at a time. Clicking an organization opens OrganizationInfo.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.common.collect.Sets;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

public class OrganizationAdapterBase extends PLArrayAdapter<String, Organization> implements AdapterView.OnItemClickListener {

  /**
   * Extra row types on top of PLArrayAdapter's own; they must stay distinct from the types it
   * returns, such as HEADER and UNKNOWN.
   */
  public static final int ALL_STATUS = 2;
  public static final int ORG_STATUS = 3;
  public static final int ADDRESS = 4;
  /**
   * Thumbnail paths now being downloaded; a concurrent set because getView adds paths while
   * OrganizationImageLoader.run, which may run on another thread, removes them.
   */
  protected Set<String> loadingImages = Sets.newConcurrentHashSet();
  /**
   * One default drawable is shared by every row without a thumbnail.
   */
  protected Drawable defaultImage = PLApplication.getContext().getResources().getDrawable(R.drawable.organization_default);
  protected Activity activity;

  public OrganizationAdapterBase(Activity activity, PreparedQuery<Organization> preparedQuery) {
    super(Organization.getSortedOrgList(preparedQuery), String.class, Organization.class);
    this.activity = activity;
  }

  public OrganizationAdapterBase(Activity activity, PreparedQuery<Organization> preparedQuery, Class<Organization> altOrganizationClass) {
    super(Organization.getSortedOrgList(preparedQuery), String.class, altOrganizationClass);
    this.activity = activity;
  }
  
  /**
   * The caller's list is used as given, so it may hold headers, AllStatusRow items and wrapped
   * organizations.
   */
  public OrganizationAdapterBase(Activity activity, List orgs){
    super(orgs, String.class, Organization.class);
    this.activity = activity;
  }
  
  public OrganizationAdapterBase(Activity activity){
    // The cast picks the PreparedQuery constructor; a null query goes to
    // Organization.getSortedOrgList.
    this(activity, (PreparedQuery<Organization>) null);
  }

  public OrganizationAdapterBase(Activity activity, Class<Organization> alternateOrganizationClass) {
    this(activity, null, alternateOrganizationClass);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    Object item = getItem(position);
    int viewType = getItemViewType(position);
    ViewHolder viewHolder;

    // Each new view gets a holder for its own type; a plain organization row has no text2, so only
    // ORG_STATUS and ADDRESS rows touch it below.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      if (viewType == HEADER) {
        convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
        viewHolder.text1 = (TextView) convertView;
      }
      else if (viewType == ALL_STATUS) {
        convertView = PLUtil.inflate(R.layout.simple_list_row_wrap_content, parent);
        viewHolder.text1 = (TextView) convertView;
      }
      else if (viewType == ORG_STATUS || viewType == ADDRESS) {
        convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
        viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
        viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
        viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
      }
      else {
        convertView = PLUtil.inflate(R.layout.one_line_image_row_no_padding_left, parent);
        viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
        viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
      }
      convertView.setTag(viewHolder);
    }
    else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    if (viewType == HEADER) {
      viewHolder.text1.setText((String) item);
    }
    else if (viewType == ALL_STATUS) {
      AllStatusRow row = (AllStatusRow)item;
      viewHolder.text1.setText(Organization.getStatusText(row.status, row.statusDescription, row.statusStartTime, true));
    }
    else {
      Organization o;
      // A wrapped organization is unwrapped here; its wrapper's type chose the layout and decides
      // what text2 shows.
      if (OrganizationWrapper.class.isInstance(item))
        o = ((OrganizationWrapper) item).getOrganization();
      else
        o = (Organization) item;

      viewHolder.text1.setText(o.getName());

      if (viewType == ORG_STATUS)
        viewHolder.text2.setText(Organization.getStatusText(o.getStatusName()));

      if (viewType == ADDRESS)
        viewHolder.text2.setText(o.getAddressLine1());

      File f = null;
      String path = o.getThumbnail();
      // A download starts only for a valid path whose file isn't cached and isn't already loading.
      // Example: two rows sharing a thumbnail path queue only one loader.
      if (PLUtil.validateString(path)) {
        f = PLUtil.getCachedFile(path);
        if (!f.exists() && !loadingImages.contains(path)) {
          loadingImages.add(path);
          PLUtil.execute(new OrganizationImageLoader(o));
        }
      }
      // f is null when the thumbnail path is invalid, so the default drawable shows.
      if (f != null && f.exists())
        viewHolder.image.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
      else
        viewHolder.image.setImageDrawable(defaultImage);
    }
    return convertView;
  }

  @Override
  public boolean isEnabled(int position) {
    // Don't let users click on the "All status" item
    return super.isEnabled(position) && getItemViewType(position) != ALL_STATUS;
  }

  public int getItemViewType(int position) {
    Object o = getItem(position);
    int type = super.getItemViewType(position);
    // UNKNOWN comes back for classes the base adapter wasn't given, which here are AllStatusRow
    // and OrganizationWrapper; a wrapper's own type is returned as is.
    if (type == UNKNOWN) {
      if (AllStatusRow.class.isInstance(o)) {
        type = ALL_STATUS;
      }
      else if (OrganizationWrapper.class.isInstance(o)) {
        type = ((OrganizationWrapper)o).getType();
      }
    }
    return type;
  }

  public int getViewTypeCount() {
    // Adds room for ALL_STATUS, ORG_STATUS and ADDRESS views.
    return super.getViewTypeCount() + 3;
  }

  public long getItemId(int position) {
    // Headers and null items use their position; plain organizations use their database id;
    // wrappers and status rows get 0.
    int id = 0;
    Object item = getItem(position);
    if (item == null || item instanceof String) {
      id = position;
    }
    else if (Organization.class.isInstance(item)) {
      id = ((Organization)item).getId();
    }
    return id;
  }

  /**
   * Launch the OrganizationInfo page for the given position
   */
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // -1 means no directoryID extra is added.
    onItemClick(adapterView, view, position, id, -1);
  }

  /**
   * Launch the OrganizationInfo page for the given position, using the given DirectoryID
   */
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, int directoryID) {

    Object item = getItem(position);
    Organization o;
    if (OrganizationWrapper.class.isInstance(item))
      o = ((OrganizationWrapper) item).getOrganization();
    else
      o = (Organization) item;

    Intent intent = new Intent(adapterView.getContext(), OrganizationInfo.class);
    intent.putExtra("org", o);
    if (directoryID != -1) {
      intent.putExtra("directoryID", directoryID);
    }
    Context c = adapterView.getContext();
    // Skips the launch when the list view has no context.
    if (c != null) {
      c.startActivity(intent);
    }
  }

  private static class ViewHolder {
    public TextView text1; // header
    public TextView text2; // sub header
    public ImageView image;
  }

  /**
   * Downloads one organization's thumbnail, retrying once, and redraws the list on the UI thread
   * when the file is saved.
   */
  protected class OrganizationImageLoader implements Runnable {
    private Organization o;

    public OrganizationImageLoader(Organization org) {
      o = org;
    }

    public void run() {
      if (PLUtil.isNetworkOn()) {
        File image = PLUtil.getCachedFile(o.getThumbnail());
        // Checked again because another loader may have saved the same file since getView queued
        // this one.
        if (!image.exists()) {
          image = Api.getAndSaveStaticResource(o.getThumbnail());
          // Retry once
          if (image == null) {
            image = Api.getAndSaveStaticResource(o.getThumbnail());
          }
          if (image != null) {
            activity.runOnUiThread(new Runnable() {
              public void run() {
                notifyDataSetChanged();
              }
            });
          } 
        }
        // Removing the path lets a later getView queue another try if both downloads failed; while
        // offline the path is not removed.
        loadingImages.remove(o.getThumbnail());
      }
    }
  }
  
  /**
   * Pairs an organization with a row type, normally ORG_STATUS or ADDRESS; any other value gets
   * the one-line row.
   */
  public static class OrganizationWrapper {
    private Organization organization;
    private int type;
    
    public OrganizationWrapper(Organization org, int type) {
      organization = org;
      this.type = type;
    }
    
    public Organization getOrganization() {
      return organization;
    }
    
    public int getType() {
      return type;
    }
  }
  
  /**
   * Data for the status line, which isEnabled keeps from being clicked.
   */
  public static class AllStatusRow {
    String status;
    String statusDescription;
    String statusStartTime;
    
    public AllStatusRow(String status, String statusDescription, String statusStartTime) {
      this.status = status;
      this.statusDescription = statusDescription;
      this.statusStartTime = statusStartTime;
    }
  }
}
