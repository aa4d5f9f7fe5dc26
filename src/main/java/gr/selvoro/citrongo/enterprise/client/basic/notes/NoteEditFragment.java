/*
 * Lets the user edit an existing note or write a new one, then sends the result to the scripting
 * virtual machine as a server request. onCreate reads the note and, for new notes, the folder ID
 * from the arguments, and onCreateView copies the note into the two text views. The done menu item
 * checks the subject, builds an action string and runs it. A note whose id is "-1" is sent as an
 * add request with its folder ID; any other id is sent as an edit, a local storage update and a
 * delayed refresh broadcast. Both done and cancel finish by calling onItemEdited on the hosting
 * activity.
 */
package gr.selvoro.citrongo.enterprise.client.basic.notes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.notes.data.Note;

/**
 * A fragment representing a note for editing.
 */
public class NoteEditFragment extends Fragment {

    /**
     * The logging tag.
     */
    private static final String TAG = "NoteDetailFragment";

    /**
     * The fragment argument holding the ID of the folder a new note belongs to.
     */
    public static final String ARG_FOLDER_ID = "folder_id";

    /**
     * The note being edited.
     */
    private Note mItem;
    /**
     * Set only when the arguments carry ARG_FOLDER_ID. It fills ${FOLDERID} when a new note is
     * saved and is null otherwise.
     */
    private String folderId;
    /**
     * Starts as the no-op callbacks, so calls made before onAttach or after onDetach do nothing
     * instead of reaching a missing activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Shared no-op implementation used while no activity is attached.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemEdited() {
        }

    };
    /**
     * Both views are assigned only in onCreateView, so the menu handler depends on the view having
     * been created.
     */
    private TextView text;
    private TextView subject;

    /**
     * Throws IllegalStateException when the host activity does not implement Callbacks, because
     * both save and cancel report through it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NoteEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply an arguments Bundle; if there is none, getArguments() returns
        // null and this line throws.
        if (getArguments().containsKey("note")) {
            mItem = getArguments().getParcelable("note");
        }
        if (getArguments().containsKey(ARG_FOLDER_ID)) {
            folderId = getArguments().getString(ARG_FOLDER_ID);
        }

        // Without this, the fragment's menu callbacks are never called, so done and cancel would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_note_edit, container, false);

        // A non-empty subject becomes the action bar title. An empty or null subject leaves the
        // current title as it is.
        if (mItem.subject != null && mItem.subject.length() > 0) {
            getActivity().getActionBar().setTitle(mItem.subject);
        }

        if (mItem != null) {
            text = (TextView) rootView.findViewById(R.id.note_edit_text);
            text.setText(mItem.text);

            subject = (TextView) rootView.findViewById(R.id.note_edit_subject);
            subject.setText(mItem.subject);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menu_done_new_one) {
            // The subject is required. A value such as "  " trims to "", so the error is shown on
            // the subject field and nothing is saved. The result stays true, so the click still
            // counts as handled.
            if (subject.getText().toString().trim().equalsIgnoreCase("") ||
                    subject.getText().toString().trim().equalsIgnoreCase(" ") ||
                    subject.getText().toString().length() == 0) {
                subject.setError(getString(R.string.SUBJECT_CANNOT_BE_EMPTY_ERROR_TEXT));
                subject.requestFocus();
            } else {
                if (text.getText().toString().trim().equalsIgnoreCase("")) {
                    subject.setError(null);
                    if (subject.getText().toString().trim().equalsIgnoreCase("")) {
                        subject.setError(getString(R.string.SUBJECT_CANNOT_BE_EMPTY_ERROR_TEXT));
                        subject.requestFocus();
                        return result;
                    }
                }

                String bodyText = text.getText().toString();
                String subjectText;
                // A non-empty subject is used untrimmed, so any leading or trailing spaces are
                // sent as typed.
                if (subject.getText() != null && subject.getText().length() > 0) {
                    subjectText = subject.getText().toString();
                } else {
                    subjectText = bodyText;
                }

                // The typed values are written back into the note object held by this fragment
                // before the request is built.
                mItem.text = bodyText;
                mItem.subject = subjectText;

                String action;
                // Holds the note-specific placeholder values. They are passed with the action to
                // executeAction, separately from the global variable pool.
                ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();

                actionReplaceableItems.getStorageForOthers().put("${NOTESUBJECT}", subjectText);
                actionReplaceableItems.getStorageForOthers().put("${NOTEBODY}", bodyText);

                // An id of "-1" marks a note that does not exist yet, so an add request carrying
                // the folder ID is built. Any other id gets an edit request keyed by the note's
                // id.
                if ("-1".equals(mItem.id)) {
                    actionReplaceableItems.getStorageForOthers().put("${FOLDERID}", folderId);
                    action = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}" +
                            "/ws/?" +
                            "cgo.m=D0_11499_DB39_26" +
                            "&txtSubject_11499_=${NOTESUBJECT}" +
                            "&txtBody_11499_=${NOTEBODY}" +
                            "&HiddenField1_11499_=${FOLDERID}" +
                            "&cgo.log=Add new note" +
                            "',1,1,'Add new note')";
                } else {
                    // For an edit, the action holds two statements separated by ";". The first is
                    // the server request; the second is a cgo:update on db:DBCgo/D0_11499_DB30
                    // with a [_Id] filter built from ${ITEMID} that sets _subject and _BodyText.
                    actionReplaceableItems.getStorageForOthers().put("${ITEMID}", mItem.id);
                    action = "cgo:sendData('${CONFIG:URLSCHEME}://${CONFIG:SERVER}" +
                            "/ws/?" +
                            "cgo.m=D0_11499_DB34_23" +
                            "&txtSubject_11499_=${NOTESUBJECT}" +
                            "&txtBody_11499_=${NOTEBODY}" +
                            "&HiddenField1_11499_=${ITEMID}" +
                            "&cgo.log=edit note ${NOTESUBJECT}." +
                            "',1,1,'edit note ${NOTESUBJECT}.')" +
                            ";" +
                            "cgo:update(True,db:DBCgo/D0_11499_DB30,'[_Id]=_iris_apos;${ITEMID}_iris_apos;',_subject:${NOTESUBJECT},_BodyText:${NOTEBODY})";

                    // About one second later, this handler broadcasts the push action with the
                    // notes storage path. The list activity refreshes its list when that path
                    // equals its fragment's storage URI. The Handler is bound to the calling
                    // thread's Looper, which is the UI thread here.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Notify listeners that the notes storage has changed
                            Intent broadcast = new Intent();
                            broadcast.setAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
                            broadcast.putExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA", "db:DBCgo/D0_11499_DB30");
                            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcast);
                        }

                    }.sendEmptyMessageDelayed(0, 1000);
                }

                // The action is first resolved against the global VariablesPool. The note
                // placeholders are passed separately in actionReplaceableItems.
                action = VariableResolver.getInstance().resolveVariables(action, VariablesPool.getInstance());
                VirtualMachine.getVMExecutionContext().executeAction("", action, actionReplaceableItems);

                // Runs as soon as executeAction returns. In two-pane mode, the activity then
                // removes this fragment and refreshes the list.
                mCallbacks.onItemEdited();
            }

            result = true;

        } else if (item.getItemId() == R.id.menu_cancel_new_one) {
            // Cancel leaves mItem unchanged and still reports completion. It returns false, so the
            // selection is also offered to other handlers.
            mCallbacks.onItemEdited();
            result = false;

        } else {
            result = false;
        }

        return result;
    }

    /**
     * All five IDs must exist in the inflated menu, because findItem returns null for a missing
     * item. While editing, search, new and refresh are hidden, and only cancel and done are shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;

        item = menu.findItem(R.id.menu_search);
        item.setVisible(false);
        item.setEnabled(false);

        item = menu.findItem(R.id.menu_new);
        item.setVisible(false);
        item.setEnabled(false);

        item = menu.findItem(R.id.menu_refresh);
        item.setVisible(false);
        item.setEnabled(false);

        item = menu.findItem(R.id.menu_cancel_new_one);
        item.setVisible(true);
        item.setEnabled(true);

        item = menu.findItem(R.id.menu_done_new_one);
        item.setVisible(true);
        item.setEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the same menu resource the notes list uses. onPrepareOptionsMenu then decides
        // which entries are visible.
        inflater.inflate(R.menu.citrongonotes_main_activity, menu);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified when editing
     * has finished.
     */
    public interface Callbacks {
        /**
         * Callback for when the note has been saved or editing was cancelled.
         */
        public void onItemEdited();
    }
}
