/*
 * Shows a calendar as fragments (month, week, working week, day, agenda and invitations) picked
 * from a spinner in a custom action bar. Event rows come from a DataProvider that reads a local
 * store and a remote source; dataAvailableFromProvider turns them into EventData in _eventsList,
 * sorts them by start time and then refreshes whichever fragment is on screen, found by its tag. A
 * layout that contains a monthFrag container is run as two panes, with different spinner
 * positions, a side column and in-pane event details; without it, details open DetailActivity.
 * State shared across callbacks is mostly init, initweek, sourceDate, visibility, tabletView and
 * _eventData, and a push broadcast for the same storage path starts another fetch.
 */
package gr.selvoro.testfra;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities.EventDataConverter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Serves as the callback target of its own fragments (list item selection, day and month changes,
 * the week and working-week menu fragments) and as the DataConsumer registered with its provider,
 * so most of its public methods are driven from outside rather than from this class.
 */
public class TestFragmentationCalendarActivity extends BaseFragmentActivity
        implements MyListFragment.OnItemSelectedListener, DataConsumer, IntermidiateFragment.OnMenufragListener,
        OnDayListenner, MonthFragment.OnDayOfTheMonthchange, IntermidiateWorkingWeekFrag.OnMenufragListener {
    /**
     * Set in onCreate only to read year1d and daydCurent from the current time.
     */
    Calendar calendard;

    /**
     * Refers to the activity itself and is used where inner classes need a Context, such as the
     * progress dialogs and the intents built in listeners.
     */
    final Context			context = this;
    Calendar				calendar;
    EditText				search;
    boolean					agendaVisualTablet;
    SimpleDateFormat		sdf;
    int						year1d, daydCurent, positiond, rightd, currentd, currentWeekd, currentWeek, floberd;
    ProgressBar				pr;
    ProgressDialog			progDailog;
    /**
     * init is the day string that day, month and agenda fragments are built from; initweek is the
     * week and year joined with a dash; sourceDate is year, month and day joined with dashes, is
     * saved in onSaveInstanceState and is sent as Current_Date when a new event is created.
     */
    String					sourceDate, init, initweek, indicator;
    /**
     * Keyed by each row's ContentValues hashCode and rebuilt from scratch on every delivery, so
     * two rows with equal hash codes leave only the later one here, while _eventsList still gets
     * both.
     */
    private HashMap<Integer, ContentValues>	_contentIndex;
    Date					d;
    FragmentTransaction		transaction;
    View					v;
    Spinner					spinner;
    /**
     * The spinner position last handled; saved as visible_frag and reapplied by the first spinner
     * callback after a recreation when reseted is set.
     */
    int						visibility		= 0;
    ArrayAdapter<String>	adapter;
    /**
     * Holds the list CalendarArray.getInstance() returns; dataAvailableFromProvider clears and
     * refills it in place instead of replacing the reference, and selectableChoice searches it by
     * event id.
     */
    ArrayList<EventData>	_eventsList;
    /**
     * The event whose details pane is open; set by selectableChoice in two-pane mode, cleared on
     * every spinner selection, and read by the menu builder and by the edit, delete and tracking
     * actions.
     */
    private EventData									_eventData;
    SimpleDateFormat					format;
    private DataProvider										_dataProvider;
    boolean				eraseMont;
    List<String>		list;
    /**
     * tabletView decides whether selectableChoice opens details in monthFrag or starts
     * DetailActivity; mobile stops a repeat agenda selection on the phone layout from rebuilding
     * it; reseted marks a recreation that should replay visibility.
     */
    boolean				nworking	= false, working, dataarives = false, tabletView = false, reseted = false;
    boolean				mobile		= false;
    /**
     * Set true just before each startActivity to another screen; onSaveInstanceState stores it,
     * saves its negation as isReset and then clears it.
     */
    private boolean anotherActIsCalled;
    private String	sourceDateString, finaleData;

    /**
     * Filled in the constructor: _dbStorageUri also filters push broadcasts, _dbSelect is resolved
     * on every refesh call, _dataSourceURL is resolved once when the provider is created, and
     * _dataMap configures the mapper.
     */
    private String _dbStorageUri, _dbSelect, _dataSourceURL, _dataMap;

    private BroadcastReceiver receiver;
    /**
     * Only logs connection changes; the binding is made in onStart and released in onDestroy, and
     * the service reference handed over is not kept.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("onServiceConnected in calendar");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.d("onServiceDisconnected in calendar");
        }
    };

    // hides the progress bar once the views have been refreshed
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the value refreshTheViews returned, which is always 100; the bar is set
            // to that and hidden at once. The Handler was created on the main thread, so this runs
            // there.
            int progress = msg.arg1;
            pr.setProgress(progress);
            pr.setVisibility(View.GONE);
        }
    };

    /**
     * Only the data source strings are set here; views, receiver and provider are created in
     * onCreate.
     */
    public TestFragmentationCalendarActivity() {
        super();

        // Besides naming the local store, this value must equal the storage path extra of a push
        // broadcast for that broadcast to trigger a refresh.
        _dbStorageUri = "db:DBCgo/D0_11499_DB85";
        // The placeholder in this query is replaced by VariableResolver.resolveDbQuery each time
        // refesh runs.
        _dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^";
        // The ${CONFIG:...} variables are resolved against VariablesPool in
        // initialiseContentProviders before the provider is created.
        _dataSourceURL = "^rdsrc^${CONFIG:URLSCHEME}://" + "${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB85&cgo.fpo=1";

        // Comma-separated source:target pairs, here every field mapped to a field of the same
        // name; it is handed to DataMapperFactory.createMapper together with the storage uri, so a
        // new field needs a pair here as well.
        _dataMap = "_MasterId:_MasterId," + "_AppointmentType:_AppointmentType," + "_IsCancelled:_IsCancelled,"
                + "_IsMeeting:_IsMeeting," + "_IsOccured:_IsOccured," + "_AllDayEvent:_AllDayEvent,"
                + "_hasAttachment:_hasAttachment," + "_ResponseRequested:_ResponseRequested,"
                + "_IsReminderSet:_IsReminderSet," + "_Declined:_Declined," + "_Importance:_Importance,"
                + "_Availability:_Availability," + "_MyResponseType:_MyResponseType,"
                + "_AttendeeAccepted:_AttendeeAccepted," + "_TentativelyAccepted:_TentativelyAccepted,"
                + "_ReminderMinutesBeforeStart:_ReminderMinutesBeforeStart," + "AttachmentsCount:AttachmentsCount,"
                + "Id:Id," + "_When:_When," + "_Body:_Body," + "_Title:_Title," + "_Location:_Location,"
                + "_HTMLBody:_HTMLBody," + "_Resources:_Resources," + "_ResourcesEmail:_ResourcesEmail,"
                + "_ConflictIds:_ConflictIds," + "_OrganizerName:_OrganizerName,"
                + "_RequiredAttendees:_RequiredAttendees," + "_RequiredAttendeesEmail:_RequiredAttendeesEmail,"
                + "_OptionalAttendees:_OptionalAttendees," + "_OptionalAttendeesEmail:_OptionalAttendeesEmail,"
                + "_EndTime:_EndTime," + "_StartTime:_StartTime," + "_ReplyTime:_ReplyTime";

        _eventData = null;
    }

    /**
     * Builds the action bar, works out the starting dates, registers the push receiver, creates
     * the provider, fetches on a first start only, and wires the view spinner whose selection
     * builds the fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Paired with removeCurrentActivityFromStack in onDestroy.
        GlobalApplicationContext.addCurrentActivityToStack(this);
        ActionBar actionBar = getActionBar();
        // The custom action bar view is kept in v because the spinner is looked up inside it
        // further down.
        v = getLayoutInflater().inflate(R.layout.action_bar_custom, null);
        actionBar.setCustomView(v);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        anotherActIsCalled = false;
        FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
        // The progress bar sits inside the pager layout and is shown by dataAvailableFromProvider
        // and hidden by handler.
        pr = (ProgressBar) pager.findViewById(R.id.progressBar1);

        _contentIndex = new HashMap<Integer, ContentValues>();
        _eventsList = CalendarArray.getInstance();

        // Each string comes from DateTimeFormatter with its own format id and the same current
        // time; they seed initweek and sourceDate unless a saved date replaces year, month and
        // day.
        Calendar cal = Calendar.getInstance();
        String week_current = DateTimeFormatter.getInstance()
                .formatDateTime(cal.getTimeInMillis(), 10);
        String year_current = DateTimeFormatter.getInstance()
                .formatDateTime(cal.getTimeInMillis(), 12);
        String month_current = DateTimeFormatter.getInstance().formatDateTime(cal.getTimeInMillis(),
                11);
        String day_currrent = DateTimeFormatter.getInstance()
                .formatDateTime(cal.getTimeInMillis(), 13);

        // After a recreation the saved sourceDate, parsed as yyyy-MM-dd, becomes init and supplies
        // year, month and day; week_current is not replaced, so initweek keeps the current week.
        if ((savedInstanceState != null) && (savedInstanceState.getString("sourceDate") != null)) {
            init = savedInstanceState.getString("sourceDate");
            Calendar initCalendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                initCalendar.setTime(sdf.parse(init));

                year_current = String.valueOf(initCalendar.get(Calendar.YEAR));
                // Calendar.MONTH counts from 0, so index 2 is stored as "3"; String.valueOf adds
                // no leading zero, and day 5 likewise becomes "5".
                month_current = String.valueOf(initCalendar.get(Calendar.MONTH) + 1);
                day_currrent = String.valueOf(initCalendar.get(Calendar.DAY_OF_MONTH));

            } catch (ParseException e1) {
                // On a parse failure init keeps the saved string and year, month and day stay at
                // the current time.
                e1.printStackTrace();
            }

        } else {

            init = DateTimeFormatter.getInstance().formatDateTime(cal.getTimeInMillis(),
                    9);
        }
        // For example week "12" and year "2030" give initweek "12-2030", which WeekFragment,
        // WorkingWeekFragment and the intermediate fragments receive.
        initweek = new StringBuilder().append(week_current).append("-").append(year_current).toString();
        d = new Date();

        sourceDate = new StringBuilder().append(year_current).append("-").append(month_current).append("-")
                .append(day_currrent).toString();

        transaction = getSupportFragmentManager().beginTransaction();
        search = (EditText) findViewById(R.id.searchview);

        // Only the two-pane layout has monthFrag; when it is present eraseMont is set, which drops
        // the Day entry from the spinner and switches onItemSelected to its second table of
        // positions.
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame == null) {
            indicator = "non_tab";

        } else {
            eraseMont = true;
            indicator = "tablet";
        }
        // Registered here and unregistered in onDestroy; a broadcast refreshes only when its
        // storage path extra equals _dbStorageUri, so pushes for other stores are ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())
                        && _dbStorageUri.equals(
                                intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
                    Timber.d("received broadcast push intent, refreshing");
                    // Passes false as includeRdatasource, where the refresh menu item and new
                    // intents pass true.
                    refesh(false);
                }
            }
        };
        registerReceiver(receiver, filter);

        // Must run before the first refesh, because refesh does nothing while _dataProvider is
        // null.
        initialiseContentProviders();

        // A recreated activity starts no fetch here; the views are refreshed only when data next
        // arrives through dataAvailableFromProvider.
        if (savedInstanceState == null) {
            refesh(true);
        }

        calendar = Calendar.getInstance();
        calendard = Calendar.getInstance();
        year1d = calendard.get(Calendar.YEAR);
        daydCurent = calendard.get(Calendar.DAY_OF_WEEK);

        // The title extra carries an event id; selectableChoice acts only if an event with that id
        // is already in _eventsList.
        String eventId = getIntent().getStringExtra("title");
        if (eventId != null) {
            selectableChoice(eventId);
        }

        if (getIntent().getStringExtra("deleteRefresh") != null) {
            selectableChoice(eventId);
        }
        // Phone order is month 0, week 1, working week 2, day 3, agenda 4, invitations 5; without
        // the day entry the two-pane order is month 0, week 1, working week 2, agenda 3,
        // invitations 4.
        spinner = (Spinner) v.findViewById(R.id.spinner_custom);
        list = new ArrayList<String>();
        String day = getString(R.string.day);
        String week = getString(R.string.week);
        String month = getString(R.string.month);
        String agenda = getString(R.string.agenda);
        String WorkingWeek = getString(R.string.ww);
        String InvitationsStr = getString(R.string.invi);
        list.add(month);
        list.add(week);
        list.add(WorkingWeek);
        if (eraseMont == false) {
            list.add(day);
        }
        list.add(agenda);
        list.add(InvitationsStr);

        // The action bar's themed context styles the spinner rows to match the action bar.
        adapter = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item,
                android.R.id.text1, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // reseted is restored from the state onSaveInstanceState saved without another
                // screen opened. The first selection after such a recreation is replaced by the
                // saved position in visibility, or by 3, the two-pane agenda, when
                // agendaVisualTablet is set.
                if (reseted) {
                    position = visibility;
                    spinner.setSelection(position);
                    if (agendaVisualTablet) {
                        position = 3;
                    }
                }
                // Any view change drops the selected event, so edit, delete and tracking rely on
                // selectableChoice setting it again.
                _eventData = null;

                reseted = false;
                Fragment newFragm = null;
                // The search box opened from the menu is hidden on every view change.
                search.setVisibility(View.GONE);
                if (eraseMont == false) {
                    // days fragment positione 3
                    if (position == 3) {
                        mobile = false;
                        newFragm = MyDays.newInstance(init);
                        CollectFragmentDay(newFragm, false);

                    } else if (position == 1) {
                        mobile = false;
                        newFragm = WeekFragment.newInstance(initweek);
                        CollectFragmentWeekFrag(newFragm);

                    } else if (position == 0) {
                        mobile = false;
                        newFragm = null;
                        CollectFragmentMonth(newFragm, null, true);
                    } else if ((position == 4) && (mobile == false)) {
                        newFragm = AgendaFrag.newInstance(d.getTime());
                        CollectFragmentAgenda(newFragm);
                        mobile = true;
                    } else if (position == 2) {
                        mobile = false;
                        newFragm = WorkingWeekFragment.newInstance(initweek);
                        CollectWorkingWeekFragment(newFragm);
                    } else if (position == 5) {
                        mobile = false;
                        Invitations inv = Invitations.newInstance(initweek);
                        CollectInvFragment(inv);
                    }

                    // Kept so onSaveInstanceState can store it as visible_frag.
                    visibility = position;

                } else {
                    // Two-pane table: position 0 goes through CollectFragmentDay, which puts the
                    // day view in monthFrag and the month grid in the pager; positions 1 to 3 go
                    // through the delayed handler below, and 4 shows invitations.
                    if (position == 0) {

                        newFragm = MyDays.newInstance(init);
                        tabletView = false;
                        CollectFragmentDay(newFragm, false);
                    } else if (position == 1) {
                        // Week, working week and agenda appear behind a progress dialog: a worker
                        // thread sleeps 1000 ms, posts what 1, 2 or 3 to the listener's handler,
                        // which builds the fragment on the main thread, and dismisses the dialog.
                        final ProgressDialog progressDialog = ProgressDialog.show(context,
                                context.getString(R.string.loading),
                                context.getString(R.string.Loading_message_for_week), true);

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                handler.sendEmptyMessage(1);
                                progressDialog.dismiss();
                            }
                        }.start();

                    } else if (position == 2) {
                        final ProgressDialog progressDialog = ProgressDialog.show(context,
                                context.getString(R.string.loading),
                                context.getString(R.string.Loading_message_for_working_week), true);

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                handler.sendEmptyMessage(2);
                                progressDialog.dismiss();
                            }
                        }.start();

                    } else if (position == 3) {
                        final ProgressDialog progressDialog = ProgressDialog.show(context,
                                context.getString(R.string.loading),
                                context.getString(R.string.Loading_message_for_Agenda), true);

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                handler.sendEmptyMessage(3);
                                progressDialog.dismiss();
                            }
                        }.start();

                    } else if (position == 4) {
                        Invitations inv = Invitations.newInstance(initweek);
                        CollectInvFragment(inv);
                    }

                    // Stored for onSaveInstanceState just as in the phone branch.
                    visibility = position;
                }

            }

            // A field of the spinner listener, so inside the listener it hides the activity's
            // handler of the same name; what 1 builds the week, 2 the working week and 3 the
            // agenda, and any other value is ignored.
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) // the method that Handles
                // The call of the Instance
                {
                    Fragment newFragm;
                    int compute;
                    compute = msg.what;
                    Fragment newFrag;

                    if (compute == 1) {
                        newFragm = WeekFragment.newInstance(initweek);
                        tabletView = false;
                        CollectFragmentWeekFrag(newFragm);
                    } else if (compute == 3) {
                        newFrag = AgendaFrag.newInstance(d.getTime());
                        // In two-pane mode CollectFragmentAgenda calls detectTheFragment, which
                        // places a new agenda again together with an empty details pane.
                        CollectFragmentAgenda(newFrag);
                    } else if (compute == 2) {
                        newFragm = WorkingWeekFragment.newInstance(initweek);
                        tabletView = false;
                        CollectWorkingWeekFragment(newFragm);
                    }

                }
            };

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Every touch or key event is forwarded to InactivityGuard on top of the default handling.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityGuard.getInstance().userInteracted();
    }

    /**
     * The menu depends on the event_details fragment and _eventData: a meeting organised by
     * someone else, a meeting the user organises and any other event each get their own menu; no
     * details fragment or no event gives the detail menu. agendaVisualTablet records whether an
     * event menu was shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        Fragment currentVisibleFragemnt = getSupportFragmentManager().findFragmentByTag("event_details");
        if (currentVisibleFragemnt != null) {
            if (_eventData != null) {
                if ((_eventData.iAmOrganizer() == false) && (_eventData.isMeeting() == true)) {
                    menuInflater.inflate(R.menu.menu_not_organizer_tablet_view, menu);

                } else if ((_eventData.isMeeting() == true) && (_eventData.iAmOrganizer() == true)) {
                    menuInflater.inflate(R.menu.menu_selection_tablet_view, menu);
                } else {
                    menuInflater.inflate(R.menu.menu_selection_tablet_view_notorg, menu);
                }
                agendaVisualTablet = true;
            } else {
                menuInflater.inflate(R.menu.detail, menu);
            }
        } else {
            agendaVisualTablet = false;
            menuInflater.inflate(R.menu.detail, menu);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService((new Intent(this, PushSynchronizationService.class)), mServerConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The pager fragment is tagged working_week, which refreshTheViews uses to find it; the
     * navigation fragment is added rather than replaced into layoutbutons.
     */
    private void CollectWorkingWeekFragment(Fragment newFragm) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        IntermidiateWorkingWeekFrag fragment = IntermidiateWorkingWeekFrag.newInstance(initweek);

        ft.replace(R.id.pager, newFragm, "working_week");
        ft.add(R.id.layoutbutons, fragment);
        ft.commit();
        // commit only schedules the transaction, so onWorkingWeekLoaded runs before the new
        // fragments are attached and reaches the navigation fragment through its getInstance.
        onWorkingWeekLoaded();
    }

    private void CollectInvFragment(Invitations inv) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The invitation tag is what refreshTheViews checks before refreshing the notifications
        // list.
        ft.replace(R.id.pager, inv, "invitation");

        ft.commit();
        onInvitationLoaded();
    }

    private void CollectFragmentAgenda(Fragment newFrag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.replace(R.id.pager, newFrag, "agenda");
        ft.commit();

        // On the phone layout this only clears tabletView; in two-pane mode it replaces the agenda
        // just placed and adds the details pane.
        detectTheFragment();
    }

    private void CollectFragmentDay(Fragment newFragm, boolean isTodayPresed) {
        // Today moves init to the current date before the views are built from it.
        if (isTodayPresed == true) {
            Date d = new Date();
            try {
                init = TimeDate.getInstance().formatParseDateTimeInDate(d, 1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        // Both fragments are built from init, so init must already hold the wanted day when this
        // runs.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        IntermidiateDaysFragment fragment = IntermidiateDaysFragment.newInstance(init);
        MyDays days = MyDays.newInstance(init);
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        // The day view goes in the pager on the phone layout and in the side pane in two-pane
        // mode; either way it is tagged day, which refreshTheViews looks for in both containers.
        if (monthFrame == null) {
            ft.replace(R.id.pager, days, "day");
        } else {
            ft.replace(R.id.monthFrag, days, "day");
        }
        ft.replace(R.id.layoutbutonsfordays, fragment, "in_days_fragm");
        ft.commit();

        // In two-pane mode this then puts the month grid into the pager, so the screen shows the
        // month beside the chosen day.
        dayFragmentLoad();

    }

    /**
     * Tags the pager fragment week for refreshTheViews, adds the week navigation fragment to
     * layoutbutonsweek, then weekOnTablet hides the side column and refreshes the week data.
     */
    private void CollectFragmentWeekFrag(Fragment newFragm) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        IntermidiateFragment fragment = IntermidiateFragment.newInstance(initweek);
        ft.replace(R.id.pager, newFragm, "week");
        ft.add(R.id.layoutbutonsweek, fragment);
        ft.commit();

        weekOnTablet();
    }

    /**
     * upToDate picks the date for the month navigation fragment and falls back to init when null.
     * The month grid itself is built from the same date. With trigerDualPane false the side pane is
     * left as it is.
     */
    private void CollectFragmentMonth(Fragment newFragm, String upToDate, boolean trigerDualPane) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        IntermidiateMonthFragment fragment;

        if (upToDate == null) {
            fragment = IntermidiateMonthFragment.newInstance(init);
        } else {
            fragment = IntermidiateMonthFragment.newInstance(upToDate);
        }
        // The month grid and its navigation fragment always get the same date: upToDate, or init
        // when it is null.
        MonthFragment monthFragment = MonthFragment.newInstance(upToDate == null ? init : upToDate);
        ft.replace(R.id.pager, monthFragment, "month");
        ft.replace(R.id.month_place, fragment, "in_month_fragm");
        ft.commit();

        // onMonthLoaded also falls back to init on a null date and only acts in two-pane mode.
        if (trigerDualPane == true) {
            onMonthLoaded(upToDate);
        }
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result is true only for Today, the two create items, refresh, delete and an edit that
        // starts CreateEvent; tracking, search and home leave it false.
        boolean result = false;
        if (item.getItemId() == R.id.today_btnt) {
            try {
                // Today rebuilds the visible view around the current date; a ParseException is
                // swallowed and the item still counts as handled.
                refreshTheViews(true);
            } catch (ParseException e) {
            }
            result = true;

        } else if (item.getItemId() == R.id.create_appoit) {
            // init is only used as Current_Date when sourceDate is null.
            String currentdate = init;
            Intent intent;
            anotherActIsCalled = true;
            intent = new Intent(context, CreateEvent.class);
            intent.putExtra("EventType", "Appointment");
            intent.putExtra("EventEditMode", "New");

            if (sourceDate == null) {
                intent.putExtra("Current_Date", currentdate);
            } else {
                intent.putExtra("Current_Date", sourceDate);
            }

            startActivity(intent);
            result = true;
        } else if (item.getItemId() == R.id.meeting) {

            anotherActIsCalled = true;
            Intent intent = new Intent(context, CreateEvent.class);
            intent.putExtra("EventType", "Meeting");
            intent.putExtra("EventEditMode", "New");
            // A meeting gets no Current_Date at all when sourceDate is null.
            if (sourceDate != null) {
                intent.putExtra("Current_Date", sourceDate);
            }
            startActivity(intent);
            result = true;
        } else if (item.getItemId() == R.id.refresh) {

            refesh(true);
            result = true;
        } else {
            if (item.getItemId() == R.id.menu_tracking) {
                openTrackingPage();
            }
            if (item.getItemId() == R.id.searchmenu) {

                // Shows the search box, attaches the search action listener and focuses it; after
                // 200 ms a synthetic down and up touch at the view's top-left corner is
                // dispatched, which the field handles like a tap.
                search.setVisibility(View.VISIBLE);

                search.setOnEditorActionListener(exampleListener);
                search.requestFocus();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                }, 200);

            }
            // Deletion is delegated to EventDetails.getInstance() with the event currently held in
            // _eventData.
            if (item.getItemId() == R.id.menu_delete) {
                EventDetails.getInstance().deleteEvent(_eventData);
                result = true;
            } else {

                if (item.getItemId() == R.id.home_menu) {
                    finish();
                }
                if (item.getItemId() == R.id.menu_edit) {

                    // A meeting can be edited only by its organiser; an appointment always; any
                    // other kind of event does nothing.
                    if (_eventData.isMeeting()) {
                        if ((_eventData.iAmOrganizer()) && (item.getItemId() == R.id.menu_edit)) {
                            anotherActIsCalled = true;
                            Intent intent = new Intent(context, CreateEvent.class);

                            intent.putExtra("EventType", "Meeting");
                            intent.putExtra("EventEditMode", "Edit");
                            intent.putExtra("EventId", _eventData.getID());

                            startActivity(intent);
                            result = true;
                        }
                    } else if (_eventData.isAppointment()) {
                        anotherActIsCalled = true;
                        Intent intent = new Intent(context, CreateEvent.class);

                        intent.putExtra("EventType", "Appointment");
                        intent.putExtra("EventEditMode", "Edit");
                        intent.putExtra("EventId", _eventData.getID());

                        startActivity(intent);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Any exception while building or starting the intent, including one from reading _eventData,
     * is logged as a warning instead of propagating.
     */
    private void openTrackingPage() {
        try {
            Intent intent = new Intent(context, Tracking.class);
            intent.putExtra("EventId", _eventData.getID());
            startActivity(intent);
        } catch (Exception e) {
            Timber.w("open tracking page:" + e.getMessage());
        }
    }

    /**
     * Opens SearchActivity with the text in the title extra, the same as CollectSearch.
     */
    public void CollectFragmentSearch(String info) {
        anotherActIsCalled = true;
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("title", info);
        startActivity(intent);

    }

    @Override
    protected void onNewIntent(Intent refreshDeleteIntent) {
        super.onNewIntent(refreshDeleteIntent);
        String eventId = refreshDeleteIntent.getStringExtra("title");
        if (eventId != null) {
            selectableChoice(eventId);
        } else {
            setIntent(refreshDeleteIntent);
            refesh(true);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("diffrentAct", anotherActIsCalled);
        boolean isReset;
        if (anotherActIsCalled) {
            isReset = false;
        } else {
            isReset = true;
        }
        outState.putBoolean("isReset", isReset);
        outState.putInt("visible_frag", visibility);
        outState.putBoolean("isTabletView", tabletView);
        // Read back in onCreate, not in onRestoreInstanceState, because onCreate needs it to build
        // init.
        outState.putString("sourceDate", sourceDate);
        // Cleared so a later save does not reuse an earlier launch.
        anotherActIsCalled = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        anotherActIsCalled = savedInstanceState.getBoolean("diffrentAct");
        visibility = (Integer) savedInstanceState.get("visible_frag");
        reseted = savedInstanceState.getBoolean("isReset");
        tabletView = savedInstanceState.getBoolean("isTabletView");

    }

    /**
     * Calendar.add with DATE carries into months and years and accepts negatives, so adding 1 to
     * the last day of a month gives the first of the next, and -1 goes back one day.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * check false puts the day view in the side pane and true in the pager, tagged day either way;
     * the day navigation fragment always goes into layoutbutonsfordays.
     */
    private void InstansiateFragment(Fragment fragment, String date, boolean check) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (check == false) {
            ft.replace(R.id.monthFrag, fragment, "day");
        } else {
            ft.replace(R.id.pager, fragment, "day");
        }
        IntermidiateDaysFragment daysFragment = IntermidiateDaysFragment.newInstance(date);
        ft.replace(R.id.layoutbutonsfordays, daysFragment);
        ft.commit();

    }

    @Override
    public void selectableChoice(String idOfTheEvent) {
        for (int i = 0; i < _eventsList.size(); i++) {
            if (_eventsList.get(i).getID().equals(idOfTheEvent)) {
                if (tabletView == true) {
                    Fragment eventDetails;

                    eventDetails = EventDetails.newInstance(idOfTheEvent);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.monthFrag, eventDetails, "event_details");
                    ft.commit();
                    _eventData = _eventsList.get(i);

                    break;

                } else {
                    anotherActIsCalled = true;
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("idoftheevent", idOfTheEvent);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * If the factory returns null, no consumer or mapper is registered and every later refesh is a
     * no-op.
     */
    private void initialiseContentProviders() {
        String resolvedDataSourceURL = VariableResolver.getInstance().resolveVariables(_dataSourceURL,
                VariablesPool.getInstance());

        _dataProvider = DataProviderFactory.createProvider(resolvedDataSourceURL, _dbStorageUri);

        if (_dataProvider != null) {
            _dataProvider.setOwner("CalendarActivity");
            // Registering this activity as consumer is what makes fetched data come back through
            // dataAvailableFromProvider.
            _dataProvider.registerConsumer(this);
            DataMapper datamapper = DataMapperFactory.createMapper(_dbStorageUri, _dataMap);
            _dataProvider.registerMapper(datamapper);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        ClipboardSecurity.getInstance().clearClipBoard();

    }

    @Override
    protected void onPause() {
        super.onPause();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClipboardSecurity.getInstance().restoreClipBoardText();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    // Dataconsumer callback used to refresh my activity

    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        // dataarives is set true here and back to false at the end, so the refresh branch below
        // always runs for a delivery.
        dataarives = true;

        // Both collections are emptied first, so an empty delivery leaves no events and the views
        // are refreshed empty.
        if (!_contentIndex.isEmpty()) {
            _contentIndex.clear();
        }

        if (!_eventsList.isEmpty()) {
            _eventsList.clear();
        }

        if (data.hasDataForInsertion()) {

            for (ContentValues dataItem : data.getDataForInsertion()) {

                _contentIndex.put(dataItem.hashCode(), dataItem);
                // Each row becomes an EventData through EventDataConverter, in the order the
                // provider gives them.
                _eventsList.add(EventDataConverter.fromContentValuesToEventData(dataItem));
            }
        }

        // Sorted ascending by start time before any view reads the list.
        Collections.sort(_eventsList, new CustomComparator());

        // The bar is shown before the views refresh; refreshTheViews runs right here, and the
        // message it fills lets handler hide the bar afterwards.
        pr.setVisibility(View.VISIBLE);
        if (dataarives == true) {
            Message msg = handler.obtainMessage();
            try {
                msg.arg1 = refreshTheViews(false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            handler.sendMessage(msg);

        }
        dataarives = false;

    }

    /**
     * Finds what is on screen from the tags of the fragments in pager and monthFrag. For each tag,
     * isTodayPresed true rebuilds that view around today and false asks its existing fragment to
     * reload. Several branches can fire for one call.
     */
    public int refreshTheViews(boolean isTodayPresed) throws ParseException {

        String tagVisible = "default";
        String tagSecVisible = "default";
        Fragment currentVisibleFragemnt = getSupportFragmentManager()
                .findFragmentById(R.id.pager);
        Fragment secondVisibleFragemnt = getSupportFragmentManager()
                .findFragmentById(R.id.monthFrag);
        if (currentVisibleFragemnt != null) {
            tagVisible = currentVisibleFragemnt.getTag().toString();
        }
        if (secondVisibleFragemnt != null) {
            tagSecVisible = secondVisibleFragemnt.getTag().toString();
        }

        // The day view may be in either container; with pager showing week and the side pane
        // showing day, only the week branch below does work.
        if ((tagVisible.equals("day")) || (tagSecVisible.equals("day"))) {
            if (isTodayPresed == true) {
                MyDays newFragm = MyDays.newInstance(init);
                CollectFragmentDay(newFragm, isTodayPresed);
            } else if (((tagVisible.equals("week")) || (tagVisible.equals("working_week")))
                    && (tagSecVisible.equals("day"))) {
                // the day view is only the side pane here, nothing to refresh
            } else {
                IntermidiateDaysFragment.getInstance().refreshDataDays();
            }

        }
        // Week and working week are checked only in the pager, since neither is placed in the side
        // pane.
        if (tagVisible.equals("week")) {
            if (isTodayPresed == true) {
                WeekFragment newFrag = WeekFragment.newInstance(initweek);
                CollectFragmentWeekFrag(newFrag);
            } else {
                IntermidiateFragment.getInstance().refreshDataWeek();
            }
        }
        if (tagVisible.equals("working_week")) {
            if (isTodayPresed == true) {
                WorkingWeekFragment newFrag = WorkingWeekFragment.newInstance(initweek);

                CollectWorkingWeekFragment(newFrag);
            } else {
                IntermidiateWorkingWeekFrag.getInstance().refreshDataWeekWorking();
            }
        }
        if ((tagVisible.equals("agenda")) || (tagSecVisible.equals("agenda"))) {
            if (isTodayPresed == true) {

                AgendaFrag newFrag = AgendaFrag.newInstance(d.getTime());
                CollectFragmentAgenda(newFrag);
            } else {
                AgendaFrag.getInstance().refreshAgenda(true);

            }
        }
        // The month rebuild goes through CollectFragmentMonth with a null date, so it uses init.
        if (tagVisible.equals("month")) {
            if (isTodayPresed == true) {

                MonthFragment newFrag = MonthFragment.newInstance("initweek");
                CollectFragmentMonth(newFrag, null, true);
            } else {
                IntermidiateMonthFragment.getInstance().refreshDataMonth();

            }
        }
        // Invitations are refreshed even for Today, as they have no date to move to.
        if (tagVisible.equals("invitation")) {
            Invitations.getInstance().refresehNotificationsList();
        }
        // The value ends up in the progress bar through handler.
        return 100;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
        unbindService(mServerConn);
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }

    /**
     * Holds the last date UpdateSpinner applied on the phone layout.
     */
    private void setFinalate(String date) {
        finaleData = date;

    }

    private String getFinalDate() {
        return finaleData;
    }

    /**
     * Orders events by getStartTime ascending; events with equal start times compare as 0, and
     * Collections.sort is stable, so they keep the order in which the provider delivered them.
     */
    public class CustomComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData object1, EventData object2) {
            Date event1Start = new Date(object1.getStartTime());

            Date event2Start = new Date(object2.getStartTime());

            return event1Start.compareTo(event2Start);
        }
    }

    /**
     * The query and the extra parameters are resolved again on every call, so changes in
     * VariablesPool apply to each fetch; extra parameters stay null when the provider has none.
     * Results come back through dataAvailableFromProvider.
     */
    public void refesh(boolean includeRdatasource) {
        if (_dataProvider != null) {

            String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(_dbSelect,
                    VariablesPool.getInstance());

            String resolvedextraParameters = null;

            if (_dataProvider.hasExtraParameters()) {
                resolvedextraParameters = VariableResolver.getInstance().resolveVariables(
                        _dataProvider.getExtraParameters(), VariablesPool.getInstance());
            }

            _dataProvider.fetchData(dbSelectQuery, resolvedextraParameters, includeRdatasource);
        }
    }

    @Override
    public void onDayOfMonth(String dayOfMonth) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MyDays days = MyDays.newInstance(sourceDate);
        transaction.replace(R.id.pager, days);
        transaction.commit();

    }

    @Override
    public void setLayout(String date) throws ParseException {

        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        sourceDate = date;
        if (monthFrame == null) {
            UpdateSpinner(sourceDate, true);
        } else {
            MyDays days = MyDays.newInstance(sourceDate);

            InstansiateFragment(days, sourceDate, false);
            UpdateSpinner(sourceDate, false);
        }
        IntermidiateMonthFragment.getInstance().refreshDataMonth();

    }

    /**
     * Only the phone layout passes check true: init gets the date, the spinner moves to position
     * 3, and the date is remembered through setFinalate.
     */
    private void UpdateSpinner(String date, boolean check) {
        if (check == true) {
            init = date;
            spinner.setSelection(3);
            adapter.notifyDataSetChanged();
            setFinalate(date);
        }

    }

    @Override
    public void onMenufrag(int pos) {
    }

    // on tablets shows the agenda next to the event details pane
    public void detectTheFragment() {

        // On the phone layout this only clears tabletView. In two-pane mode it shows the separator
        // and side column, narrows the pager to weight 4, puts the agenda in the pager and an
        // EventDetails for id "null" in monthFrag, and sets tabletView so later selections open in
        // that pane.
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame == null) {

            tabletView = false;

        } else {
            View separator = findViewById(R.id.viewseperator);
            if (separator != null) {
                separator.setVisibility(View.VISIBLE);
            }
            LinearLayout sideColumn = (LinearLayout) findViewById(
                    R.id.monthFragLinear);
            sideColumn.setVisibility(View.VISIBLE);
            FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
            // Height 0 with a weight lets the LinearLayout share space by weight: 4 here beside
            // the side column, 8 when the side column is hidden.
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 4f));
            EventDetails eventdetailes = EventDetails.newInstance("null");

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            AgendaFrag agendaFragment = AgendaFrag.newInstance(d.getTime());
            ft.replace(R.id.pager, agendaFragment, "agenda");
            ft.replace(R.id.monthFrag, eventdetailes, "event_details");
            ft.commit();
            tabletView = true;
        }
    }

    /**
     * Hides the separator and side column and widens the pager to weight 8 in two-pane mode; the
     * week data is refreshed on any layout.
     */
    public void weekOnTablet() {

        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame != null) {
            View separator = findViewById(R.id.viewseperator);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            LinearLayout sideColumn = (LinearLayout) findViewById(
                    R.id.monthFragLinear);
            sideColumn.setVisibility(View.GONE);
            FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 8f));

        }
        IntermidiateFragment.getInstance().refreshDataWeek();

    }

    /**
     * Two-pane only: after CollectFragmentDay has put the day view in the side pane, this fills
     * the pager with the month grid and month_place with the month navigation, both for init.
     */
    public void dayFragmentLoad() {

        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame != null) {
            View separator = findViewById(R.id.viewseperator);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 4f));
            LinearLayout sideColumn = (LinearLayout) findViewById(
                    R.id.monthFragLinear);
            sideColumn.setVisibility(View.VISIBLE);
            MonthFragment month = MonthFragment.newInstance(init);
            Fragment monthNavigation = IntermidiateMonthFragment.newInstance(init);
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.replace(R.id.pager, month, "month");
            ft.replace(R.id.month_place, monthNavigation, "in_month_fragm");
            ft.commit();

        }

    }

    /**
     * Two-pane only: puts the day view for the date, or init when null, in monthFrag, and a month
     * navigation fragment into layoutbutonsfordays under the tag in_days_fragm.
     */
    public void onMonthLoaded(String dateToPut) {
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);

        if (monthFrame != null) {
            if (dateToPut == null) {
                dateToPut = init;
            }
            MyDays days = MyDays.newInstance(dateToPut);
            Fragment monthNavigation = IntermidiateMonthFragment.newInstance(dateToPut);
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.layoutbutonsfordays, monthNavigation, "in_days_fragm");
            ft.replace(R.id.monthFrag, days, "day");
            ft.commit();
        }
    }

    /**
     * Same layout change as weekOnTablet, followed by a reload of the working week data on any
     * layout.
     */
    public void onWorkingWeekLoaded() {
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame != null) {

            View separator = findViewById(R.id.viewseperator);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            LinearLayout sideColumn = (LinearLayout) findViewById(
                    R.id.monthFragLinear);
            sideColumn.setVisibility(View.GONE);
            FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 8f));

        }

        (IntermidiateWorkingWeekFrag.getInstance()).refreshDataWeekWorking();
    }

    /**
     * Hides the side column and widens the pager in two-pane mode; invitations need no data call
     * here.
     */
    public void onInvitationLoaded() {

        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame != null) {
            View separator = findViewById(R.id.viewseperator);
            if (separator != null) {
                separator.setVisibility(View.GONE);
            }
            LinearLayout sideColumn = (LinearLayout) findViewById(
                    R.id.monthFragLinear);
            sideColumn.setVisibility(View.GONE);
            FrameLayout pager = (FrameLayout) findViewById(R.id.pager);
            pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 8f));

        }
    }

    /**
     * Only the search action with non-empty text opens SearchActivity; returning false leaves the
     * event to the default handling.
     */
    TextView.OnEditorActionListener exampleListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView search, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH && !(search.getText().toString().equals(""))) {
                CollectSearch(search.getText().toString());
            }
            return false;
        }
    };

    /**
     * Marks that another screen is launched, so the next save records isReset false.
     */
    public void CollectSearch(String info) {
        anotherActIsCalled = true;
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("title", info);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if ((search != null) && (search.getVisibility() == View.VISIBLE)) {
            search.setVisibility(View.GONE);

        } else {
            if (spinner.getSelectedItemPosition() != 0) {

                spinner.setSelection(0);

            } else {
                super.onBackPressed();
            }

        }

    }

    @Override
    public void setMonthUpToDate(String date) {
        MonthFragment newFragm;
        newFragm = MonthFragment.newInstance(date);
        CollectFragmentMonth(newFragm, date, true);

    }

    @Override
    public void refreshMapOnDay(String dayDate) throws ParseException {
        sourceDate = dayDate;

        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);
        if (monthFrame != null) {

            MonthFragment newFragm = MonthFragment.newInstance(dayDate);

            CollectFragmentMonth(newFragm, dayDate, false);
        }

    }

    @Override
    public void onRssItemSelected(String link) {

    }

    @Override
    public void setDayIntoCorrectDateDualP(String date) throws ParseException {
        FrameLayout monthFrame = (FrameLayout) findViewById(R.id.monthFrag);

        if (monthFrame != null) {
            Date parsedDate = TimeDate.getInstance().formatDateTimeInDate(date, 3);
            String parsedString = TimeDate.getInstance().formatParseDateTimeInDate(parsedDate,
                    3);
            parsedString = parsedString + "-" + "1";
            MyDays newFragm = MyDays.newInstance(parsedString);

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();

            IntermidiateDaysFragment fragment = IntermidiateDaysFragment.newInstance(parsedString);
            ft.replace(R.id.layoutbutonsfordays, fragment, "in_days_fragm");
            ft.replace(R.id.monthFrag, newFragm, "day");
            ft.commit();

        }

    }

    @Override
    public String getSelectedDate() {
        return sourceDate;
    }
}
