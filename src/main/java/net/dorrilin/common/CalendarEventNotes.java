/*
 * Edits the notes of the CalendarEvent passed in the "event" extra, writes them to the
 * CalendarEvent table and returns the updated event to the caller. Notes are saved when back is
 * pressed, which also sets RESULT_OK with the event, and in onPause otherwise. The backPressed
 * flag keeps onPause from saving a second time once back has already saved. A share action in the
 * menu sends the summary plus the current notes as plain text, and its intent is rebuilt after
 * every text change.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.EditText;

public class CalendarEventNotes extends PLActivity {
    private CalendarEvent event;
    private EditText notesEditText;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Notes";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_event_notes);

        notesEditText = (EditText)findViewById(R.id.notes);
        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                setShareIntent();
            }
        });

        // The "event" extra must be present, since its summary and notes are read right away.
        event = (CalendarEvent)getIntent().getSerializableExtra("event");
        setTitle(event.getSummary());
        notesEditText.setText(event.getNotes());
    }

    /**
     * Set before super.onBackPressed finishes the activity, so the onPause that follows skips its
     * save.
     */
    private boolean backPressed;
    @Override
    public void onBackPressed() {
        backPressed = true;

        saveNotes();

        Intent intent = new Intent();
        intent.putExtra("event", event);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    private void saveNotes() {
        String notes = notesEditText.getText().toString();
        ContentValues cv = new ContentValues();
        cv.put("notes", notes);
        // Updates the row whose _id matches the event ID, passed as an escaped SQL string literal.
        // The in-memory event then gets the same notes, so the copy returned in onBackPressed
        // matches the database.
        Data.updateInDB("CalendarEvent", cv, "_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(event.getId())), db);
        event.setNotes(notes);
    }

    @Override
    protected void onPause() {
        if (!backPressed) saveNotes();

        super.onPause();
    }

    private ShareActionProvider shareProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        shareProvider = new ShareActionProvider(this);
        setShareIntent();
        menu.add(0, R.id.menu_share, 0, "Share").setIcon(R.drawable.ic_menu_share).setActionProvider(shareProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * shareProvider is still null when onCreate's setText fires the watcher, so this call does
     * nothing then. onCreateOptionsMenu calls it again once the provider exists. The listener only
     * logs analytics and returns false.
     */
    private void setShareIntent() {
        if (shareProvider != null) {
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    PLUtil.analyticsTrackEvent(CalendarEventNotes.this, "Share notes");
                    return false;
                }
            });

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, event.getSummary() + "\n\n" + notesEditText.getText().toString());
            shareProvider.setShareIntent(i);
        }
    }
}
