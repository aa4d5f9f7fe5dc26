package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.utilities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.UDVVariables;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

// --------------------------------------------------------------------------
// Autocomplete Adapter class based default ListAdapter
// responsible to display results in data fetched from local database (contacts
// and cached GAL data) as well as results from the server when necessary.
// Additionally handles the displaying of an indicator to show that more data
// are being fetched by the server.
// --------------------------------------------------------------------------
@SuppressLint("DefaultLocale")
public class ContactsAdapter extends BaseAdapter implements Filterable, DataConsumer 
{
	/**
	 * These arrays are parallel: key i is shown in view id i, and filtering matches the prefix
	 * against the same keys.
	 */
	private static String[] _autocompleteLayoutFrom							= {"displayname","emailaddress"};
	private static int[] _autocompleteLayoutTo								= {R.id.contactDisplayName,R.id.contactEmail};
	
	private static final int FETCH_MORE_CONTACTS_FROM_SERVER				= 1;
	private static final int FETCH_ALL_LOCAL_ENTRIES						= 2;
	private static final int FETCH_LOCAL_CONTACTS_ONLY						= 3;
	private static final int FETCH_LOCAL_ENTRIES_COMPLETED					= 4;
	private static final int FETCH_LOCAL_CONTACTS_COMPLETED					= 5;
	private static final int FETCH_FROM_SERVER_COMPLETED					= 6;
	/**
	 * Idle time in milliseconds between the last filter request and the server search.
	 */
	private static final long IDLE_TIME_BEFORE_FETCH						= 2000;

	
	private String _dbStorageUri											= "db:DBCgo/D0_11499_DB61";
	
	private String _dbSelectAllContacts										= "SELECT * from ^!^!^TBLNAME^!^!^ order by ListLabel ASC";
	private String _dbSelectFilteredContacts								= "SELECT * from ^!^!^TBLNAME^!^!^ where ((DisplayName like '%${SEARCHKEYWORD}%' or EmailAddress1 like '%${SEARCHKEYWORD}%' or EmailAddress2 like '%${SEARCHKEYWORD}%') ${GAL_SWITCH}) order by ListLabel ASC";
	
	
	private String _dataSourceURL											= "^rdsrc^${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=D0_11499_DB143_101&keyword=${SEARCHKEYWORD}&cgo.log=Search Users in AD";
	
	/**
	 * Created Data
	 */
	private List<HashMap<String, String>> mData                             = new ArrayList<HashMap<String, String>>();
	
	private int mResource													= R.layout.native_page_compose_address_autocomplete;
	private int mDropDownResource											= R.layout.native_page_compose_address_autocomplete;
	private LayoutInflater mInflater;
	private String[] mFrom;
	private int[] mTo;
	
	/**
	 *  Callback to be used for binding views
	 */
	private ViewBinder mViewBinder;	
	
	/**
	 * ListAdapter implementation
	 */
	private SimpleFilter mFilter;
	
	/**
	 * Unfiltered Data Values -- used for filtering values
	 */
	private ArrayList<Map<String, String>>mUnfilteredData;
	
	/**
	 * Flag to determine whether or not all data have been loaded from the server
	 */
	private boolean _allItemsAreReceived;
	
	/**
	 * Flag indicating that we are fetching data from the local sqlite database
	 */
	private boolean _alreadyFetchingDataFromLocal;
	
	/**
	 * Flag indicating that we are fetching data from on-line (from server)
	 */
	private boolean _alreadyFetchingDataFromServer;
	
	/**
	 * Instruct the adapter to discard incoming data
	 */
	private boolean _discardDataAndPreventFiltering;
	
	/**
	 * Saves the last prefix/keyword used for filtering
	 */
	private CharSequence _lastFilterPrefix;
	
	/**
	 * Local and remote data providers for retrieving/fetching and handling data of the ContactsAdapter class
	 */
	private DataProvider _localContactsProvider;
	private DataProvider _localEntriesProvider;
	private DataProvider _onlineSearchProvider;
	
	
	/**
	 * Handler for delaying execution of actual requests for fetching data
	 */
	@SuppressLint("HandlerLeak")
	private Handler _delayedFetchHandler							= new Handler()
																	  {
																		 // The busy flags are cleared only after the
																		 // re-filter has published. The performFiltering call
																		 // for that re-filter still sees a fetch in flight,
																		 // so it starts no new load. Starting one would call
																		 // back here and repeat.
																		 private Filter.FilterListener _filterAfterLocalFetchCompletedListener = new Filter.FilterListener()
																		  {
																				@Override
																				public void onFilterComplete(int count) 
																				{
																					_alreadyFetchingDataFromLocal = false;
																					_discardDataAndPreventFiltering = false;
																				}
																		  };
																		  
																		  
																		  // Same ordering as above for the server fetch.
																		  // notifyDataSetChanged then redraws row 0, so the
																		  // search indicator, shown only while
																		  // _alreadyFetchingDataFromServer is true,
																		  // disappears.
																		  private Filter.FilterListener _filterAfterServerFetchCompletedListener = new Filter.FilterListener()
																		  {
																				@Override
																				public void onFilterComplete(int count) 
																				{
																					_alreadyFetchingDataFromServer = false;
																					_discardDataAndPreventFiltering = false;
																					ContactsAdapter.this.notifyDataSetChanged();
																				}
																		  };
																		  
																		  
																		 @Override
																		 public void handleMessage(Message msg) 
																		 {
																			 switch(msg.what)
																			 {
																			 case ContactsAdapter.FETCH_MORE_CONTACTS_FROM_SERVER:
																				 Timber.d("handleMessage : msg FETCH_MORE_CONTACTS_FROM_SERVER posted - fetching from server...");
																				 // The prefix is read when the delayed message fires,
																				 // not when it was scheduled. The search sets the
																				 // busy flag first, so the notifyDataSetChanged after
																				 // it lets row 0 show the indicator.
																				 ContactsAdapter.this.searchContactsOnServer(ContactsAdapter.this._lastFilterPrefix); 
                                                                                 ContactsAdapter.this.notifyDataSetChanged();
                                                                                 break;
																				 
																			 case ContactsAdapter.FETCH_LOCAL_CONTACTS_COMPLETED:
																				 ContactsAdapter.this.applyFetchedData(msg.obj);
																				 ContactsAdapter.this.getFilter().filter(ContactsAdapter.this._lastFilterPrefix, this._filterAfterLocalFetchCompletedListener);
																				 break;
																				 
																			 case ContactsAdapter.FETCH_LOCAL_ENTRIES_COMPLETED:
																				 ContactsAdapter.this.applyFetchedData(msg.obj);
																				 ContactsAdapter.this.getFilter().filter(ContactsAdapter.this._lastFilterPrefix, this._filterAfterLocalFetchCompletedListener);
																				 break;
																				
																			 case ContactsAdapter.FETCH_FROM_SERVER_COMPLETED:
																				 ContactsAdapter.this.applyFetchedData(msg.obj);
																				 Timber.d("handleMessage : msg FETCH_COMPLETED posted - re apply filter...");
																				 ContactsAdapter.this.getFilter().filter(ContactsAdapter.this._lastFilterPrefix, this._filterAfterServerFetchCompletedListener);
																				 break;
																					 
																			 // A null prefix loads the whole table, unfiltered.
																			 // The contacts-only variant still keeps only rows
																			 // with GAL=0.
																			 case ContactsAdapter.FETCH_ALL_LOCAL_ENTRIES:
																				 ContactsAdapter.this.loadLocalEntries(null);
																				 break;
																					
																			 case ContactsAdapter.FETCH_LOCAL_CONTACTS_ONLY:
																				 ContactsAdapter.this.loadLocalContacts(null);
																				 break;
																			 }
																		 }
															
																	  };
																	  
	/**
	 * Listener for capturing clicks occurring on Autocomplete items
	 */
	private AdapterView.OnItemClickListener _autocompleteItemClickedListener;
		
	public ContactsAdapter(Context context) 
	{
		super();
		
		/**
		 * Constructor - initialise values
		 */
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this._allItemsAreReceived = true;
		this._alreadyFetchingDataFromLocal = false;
		this._alreadyFetchingDataFromServer = false;
		this._discardDataAndPreventFiltering = false;
		this._lastFilterPrefix = null;
		
		initialiseAutocompleteItemClickListener();
		// The online provider is built from _dataSourceURL resolved once, here, at construction.
		initialiseContentProviders();
		initialiseViewsAndLayout();
		
		// This is evaluated last and overrides the true set above. Only a value equal to "0",
		// ignoring case, marks all items as received and keeps searches local.
		this._allItemsAreReceived = StringUtils.equalsIgnoreCase(UDVVariables.getInstance().getVariable("D11499_UDV.cgoudvv27", ""), "0");
	}
	
	
	@Override
	public int getCount() 
	{
		return mData.size();
	}
	
	
	
	@Override
	public Object getItem(int position) 
	{
		return mData.get(position);
	}
	
	
	
	@Override
	public long getItemId(int position) 
	{
		// Ids are positions, so they change whenever the list is refiltered.
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return createViewFromResource(position, convertView, parent, mResource);
	}

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) 
    {
        View view;

        // The holder array parallels mTo and is kept as the view's tag. A recycled convertView
        // must therefore come from this method. Ids not found in the inflated layout leave null
        // slots, which bindView skips.
        if (convertView == null) 
        {
            view = mInflater.inflate(resource, parent, false);
            int[] to = mTo;
            int count = to.length;
            View[] holder = new View[count];

            for (int i = 0; i < count; i++)  
            {
                holder[i] = view.findViewById(to[i]);
            }
            view.setTag(holder);
        } 
        else 
        {
            view = convertView;
        }

        bindView(position, view);

        return view;
    }

	
	public void setDropDownViewResource(int resource)
	{
		this.mDropDownResource = resource;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		return createViewFromResource(position, convertView, parent, mDropDownResource);
	}
    
    
    
    private void bindView(int position, View view) 
    {
    	HashMap<String,String> dataSet = mData.get(position);
    	
        if (dataSet == null) 
        {
            return;
        }

        LinearLayout searchOnlineIndicator = (LinearLayout)view.findViewById(R.id.contactSearchOnlineGroup);
        if (searchOnlineIndicator != null) 
        {
            searchOnlineIndicator.setVisibility(View.GONE);
            // Only row 0 shows the online-search indicator, and only while a server fetch runs. It
            // is set on every bind because a recycled view may still show it.
            if (position == 0 && this._alreadyFetchingDataFromServer)
            {
                searchOnlineIndicator.setVisibility(View.VISIBLE);
            }
            else
            {
                searchOnlineIndicator.setVisibility(View.GONE);
            }
        }
        
        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) 
        {
            final View child = holder[i];
            if (child != null) 
            {
                final Object data = dataSet.get(from[i]);
                // Values come from String maps, so data is a String or null; null binds as empty
                // text.
                String text = data == null ? "" : data.toString();
                if (text == null)
                {
                    text = "";
                }

                boolean bound = false;
                if (binder != null) 
                {
                    bound = binder.setViewValue(child, data, text);
                }

                if (!bound) 
                {
                    // Values here are Strings or null, so a Checkable child is bound only through
                    // a ViewBinder; otherwise this branch throws.
                    if (child instanceof Checkable) 
                    {
                        if (data instanceof Boolean)
                        {
                            ((Checkable) child).setChecked((Boolean) data);
                        } 
                        else 
                        {
                            throw new IllegalStateException(child.getClass().getName() + " should be bound to a Boolean, not a " + data.getClass());
                        }
                    } 
                    else if (child instanceof TextView) 
                    {
                        setViewText((TextView) child, text);
                    } 
                    else if (child instanceof ImageView) 
                    {
                        if (data instanceof Integer) 
                        {
                            setViewImage((ImageView) child, (Integer) data);
                        } else 
                        {
                            setViewImage((ImageView) child, text);
                        }
                    } 
                    else
                    {
                        throw new IllegalStateException(child.getClass().getName() + " is not a  view that can be bounds by this ContactAdapter");
                    }
                }
            }
        }
    }
    
    
    
    
    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     *
     * @return a ViewBinder or null if the binder does not exist
     * 
     * @see #setViewBinder(ViewBinder)
     */
    public ViewBinder getViewBinder() 
    {
        return mViewBinder;
    }

    /**
     * Sets the binder used to bind data to views.
     *
     * @param viewBinder the binder used to bind data to views, can be null to
     *        remove the existing binder
     *        
     * @see #getViewBinder()
     */
    public void setViewBinder(ViewBinder viewBinder) 
    {
        mViewBinder = viewBinder;
    }

    /**
     * Called by bindView() to set the image for an ImageView but only if
     * there is no existing ViewBinder or if the existing ViewBinder cannot
     * handle binding to an ImageView.
     *
     * This method is called instead of {@link #setViewImage(ImageView, String)}
     * if the supplied data is an int or Integer.
     *
     * @param v ImageView to receive an image
     * @param value the value retrieved from the data set
     */
    public void setViewImage(ImageView v, int value) 
    {
        v.setImageResource(value);
    }

    /**
     * Called by bindView() to set the image for an ImageView but only if
     * there is no existing ViewBinder or if the existing ViewBinder cannot
     * handle binding an image to an ImageView.
     *
     * By default, the value will be treated as an image resource. If the
     * value cannot be used as an image resource, the value is used as an
     * image Uri.
     *
     * This method is called instead of {@link #setViewImage(ImageView, int)}
     * if the supplied data is not an int or Integer.
     *
     * @param v ImageView to receive an image
     * @param value the value retrieved from the data set
     */
    public void setViewImage(ImageView v, String value) 
    {
        try 
        {
            // A numeric string is taken as a resource id; anything else is parsed as a URI.
            v.setImageResource(Integer.parseInt(value));
        } 
        catch (NumberFormatException nfe) 
        {
            v.setImageURI(Uri.parse(value));
        }
    }

    /**
     * Called by bindView() to set the text for a TextView but only if
     * there is no existing ViewBinder or if the existing ViewBinder cannot
     * handle binding to a TextView.
     *
     * @param v TextView to receive text
     * @param text the text to be set for the TextView
     */
    public void setViewText(TextView v, String text) 
    {
        v.setText(text);
    }

    @Override
    public Filter getFilter() {
    	// A single filter is created lazily and reused, including by the handler's re-filters.
    	if (mFilter == null) 
    	{
    		mFilter = new SimpleFilter();
        }
    	
        return mFilter;
    }
    
    
    
    
    
    /**
	 * --------------------------------------------------------------------------------------------------------------------------------
	 * Internal methods
	 * --------------------------------------------------------------------------------------------------------------------------------
	 */
    
    
	/**
	 * Initialise content providers
	 */
	private void initialiseContentProviders()
	{
		initialiseLocalEntriesFetchProvider();
		initialiseLocalContactsFetchProvider();
		initialiseOnlineSearchProvider();
	}
	
	
	/**
	 * Initialise provider for fetching locally stored entries (db contacts table)  
	 */
	private void initialiseLocalEntriesFetchProvider()
	{
		_localEntriesProvider = DataProviderFactory.createProvider(null, _dbStorageUri);
		if(_localEntriesProvider != null)
		{
			_localEntriesProvider.setOwner("ContactsAdapter");
			_localEntriesProvider.registerConsumer(this);
		}
	}
	
	
	
	/**
	 * Initialise provider for fetching locally stored entries (db contacts table)  
	 */
	private void initialiseLocalContactsFetchProvider()
	{
		_localContactsProvider = DataProviderFactory.createProvider(null, _dbStorageUri);
		if(_localContactsProvider != null)
		{
			_localContactsProvider.setOwner("ContactsAdapter");
			_localContactsProvider.registerConsumer(this);
		}
	}
	
	
	
	/**
	 * Initialise provider for on-line/direct search on Global Address Entries
	 */
	private void initialiseOnlineSearchProvider()
	{
		_onlineSearchProvider = DataProviderFactory.createProvider(VariableResolver.getInstance().resolveVariables(_dataSourceURL, VariablesPool.getInstance()), null);
		if(_onlineSearchProvider != null)
		{
			_onlineSearchProvider.setOwner("ContactsAdapter");
			_onlineSearchProvider.registerConsumer(this);
		}
	}
	
	
	
	/**
	 * Initialise fields used for viewing data etc (from/to fields mappings) 
	 */
	private void initialiseViewsAndLayout()
	{
		mFrom = _autocompleteLayoutFrom;
		mTo = _autocompleteLayoutTo;
	}
	
	
	
	/**
	 * Callback invoked by providers to notify consumers that new data are available
	 * Upon receipt of new data a 'highlight/filter' process starts on the currently available data of the Adapter
	 */	
	@Override
	public void dataAvailableFromProvider(DataProvider provider, DataBunch data) 
	{
		List<HashMap<String, String>> newData = new ArrayList<HashMap<String, String>>(mData);
		//--- Clear previous loaded items when we have first new from the provider
		if(provider == _localEntriesProvider || provider == _localContactsProvider)
		{
			// A local reload replaces every row, including rows added by an earlier server search.
			newData.clear();
		}
		
		//--- GAL remove items
		if(provider == _onlineSearchProvider)
		{
			// Rows with galentry "1" from earlier loads are removed and all other rows are kept.
			// They are collected first because removing from the list inside the for-each would throw
			// ConcurrentModificationException.
			List<HashMap<String,String>> galItemsToRemove = new ArrayList<HashMap<String,String>>();

			for(HashMap<String, String> itemMap:newData)
			{
				if( StringUtils.equals(itemMap.get("galentry"), "1") )
				{
					galItemsToRemove.add(itemMap);
				}
			}
			newData.removeAll(galItemsToRemove);
		}
		
		//--- Add new items
		if (data != null && data.hasDataForInsertion()) 
		{
			// Each record yields one row per valid address. A contact with both EmailAddress1 and
			// EmailAddress2 gives two rows sharing its display name; one with neither gives no
			// row. GAL defaults to "0" when absent.
			for (ContentValues contactItem : data.getDataForInsertion()) 
			{
				String contactProperty_displayname		= "";
				String contactProperty_emailaddress_a	= null;
				String contactProperty_emailaddress_b	= null;
				String contactProperty_gal				= "0";
				
				if (selectedItemHasValidContentOnField(contactItem, "DisplayName"))
				{
					contactProperty_displayname = contactItem.getAsString("DisplayName");
				}
				
				if (selectedItemHasValidContentOnField(contactItem, "EmailAddress1"))
				{
					contactProperty_emailaddress_a = contactItem.getAsString("EmailAddress1");
				}
				
				if (selectedItemHasValidContentOnField(contactItem, "EmailAddress2"))
				{
					contactProperty_emailaddress_b = contactItem.getAsString("EmailAddress2");
				}

				if (selectedItemHasValidContentOnField(contactItem, "GAL"))
				{
					contactProperty_gal = contactItem.getAsString("GAL");
				}
				
				if(contactProperty_emailaddress_a != null)
				{
					HashMap<String, String>item = new HashMap<String, String>();
					item.put("displayname", contactProperty_displayname);
					item.put("emailaddress", contactProperty_emailaddress_a);
					item.put("galentry", contactProperty_gal);
					newData.add(item);
					
				}
				
				if(contactProperty_emailaddress_b != null)
				{
					HashMap<String, String>item = new HashMap<String, String>();
					item.put("displayname", contactProperty_displayname);
					item.put("emailaddress", contactProperty_emailaddress_b);
					item.put("galentry", contactProperty_gal);
					newData.add(item);
				}
			}
		}
		
		//--- Notify
		if(provider == _localEntriesProvider)
		{
			_delayedFetchHandler.obtainMessage(FETCH_LOCAL_ENTRIES_COMPLETED, newData).sendToTarget();
		}
		else if(provider == _localContactsProvider)
		{
			_delayedFetchHandler.obtainMessage(FETCH_LOCAL_CONTACTS_COMPLETED, newData).sendToTarget();
		}
		else if(provider == _onlineSearchProvider)
		{
			_delayedFetchHandler.obtainMessage(FETCH_FROM_SERVER_COMPLETED, newData).sendToTarget();
		}
	}
	
	

	
	
	@SuppressWarnings("unchecked")
	private void applyFetchedData(Object fetched)
	{
		mData = (List<HashMap<String, String>>) fetched;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Loads entry from local database (email contacts and cached GAL data)
	 * If a keyword/prefix is provided then is applied to the select statement (for filtering the result set) 
	 */
	private void loadLocalEntries(CharSequence prefix)
	{
		if(_localEntriesProvider != null)
		{
			// Query variables are resolved before the keyword is substituted, so the user's text
			// is not itself run through variable resolution. A null prefix selects the unfiltered
			// query, which has no keyword to replace.
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery( (prefix != null ? _dbSelectFilteredContacts:_dbSelectAllContacts), VariablesPool.getInstance());
			// Single quotes are doubled so the keyword stays inside the SQL string literal
			dbSelectQuery = StringUtils.replace(dbSelectQuery, "${SEARCHKEYWORD}", (prefix != null ? prefix.toString().replace("'", "''"):""));
			dbSelectQuery = StringUtils.replace(dbSelectQuery, "${GAL_SWITCH}", " ");
			
			_alreadyFetchingDataFromLocal = true;
			_localEntriesProvider.fetchData(dbSelectQuery, null, false);
		}
	}
	
	
	
	/**
	 * Loads entry from local contacts table from database
	 * If a keyword/prefix is provided then is applied to the select statement (for filtering the result set) 
	 */
	private void loadLocalContacts(CharSequence prefix)
	{
		if(_localContactsProvider != null)
		{
			String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery( (prefix != null ? _dbSelectFilteredContacts:_dbSelectAllContacts), VariablesPool.getInstance());
			// Single quotes are doubled so the keyword stays inside the SQL string literal
			dbSelectQuery = StringUtils.replace(dbSelectQuery, "${SEARCHKEYWORD}", (prefix != null ? prefix.toString().replace("'", "''"):""));
			// loadLocalEntries substitutes a blank here; this method keeps only rows whose GAL
			// column is 0.
			dbSelectQuery = StringUtils.replace(dbSelectQuery, "${GAL_SWITCH}", " and GAL=0 ");
			
			_alreadyFetchingDataFromLocal = true;
			_localContactsProvider.fetchData(dbSelectQuery, null, false);
		}
	}
	
	
	/**
	 * Searches contacts on server
	 * If a keyword/prefix is provided then is applied to the request parameters (for filtering the result set) 
	 */
	private void searchContactsOnServer(CharSequence prefix)
	{
		if(_onlineSearchProvider != null)
		{
			String resolvedextraParameters = null;
			
			if(_onlineSearchProvider.hasExtraParameters())
			{
				resolvedextraParameters = VariableResolver.getInstance().resolveVariables(_onlineSearchProvider.getExtraParameters(), VariablesPool.getInstance());
				// The keyword is substituted after resolution, as in the local queries. No quote
				// doubling is applied here, since the value goes into request parameters, not SQL.
				resolvedextraParameters = StringUtils.replace(resolvedextraParameters, "${SEARCHKEYWORD}", (prefix != null ? prefix.toString():""));
			}
			
			_alreadyFetchingDataFromServer = true;
			_onlineSearchProvider.fetchData(null, resolvedextraParameters, true);
		}
	}
	
	
	/**
	 * Used with the filter/prefix in order to load more data from the local DB.
	 */
	private void loadMoreFromDb(CharSequence prefix)
	{
		 // A null prefix loads nothing here, unlike loadLocalEntries(null), which loads the whole
		 // table.
		 if (prefix != null && prefix.length() >= 0) 
		 {
			 loadLocalEntries(prefix);
		 }
	}
	
	
	
	/**
	 * Used with the filter/prefix in order to load more data from the server. This process is invoked only if all Items were not received from the server
	 * during first login synchronisation (initial load). 
	 */
	private void fetchMoreFromServer(CharSequence prefix)
	{
		// No prefix/filter specified: cancel any pending server fetch
		if (prefix == null || prefix.length() == 0) 
		{
			_delayedFetchHandler.removeMessages(FETCH_MORE_CONTACTS_FROM_SERVER);
		}
		// Load from the local db now and schedule the server search after an idle period
		else if (prefix != null && prefix.length() > 0)
		{
			// Removing before re-posting debounces typing. With IDLE_TIME_BEFORE_FETCH at 2000 ms,
			// requests at 0, 300 and 600 ms leave one server search at 2600 ms.
			_delayedFetchHandler.removeMessages(FETCH_MORE_CONTACTS_FROM_SERVER);
			_delayedFetchHandler.sendEmptyMessageDelayed(FETCH_MORE_CONTACTS_FROM_SERVER, IDLE_TIME_BEFORE_FETCH);
			
			loadLocalEntries(prefix);
		}
	}
	
	
	
	/**
	 * Helper method. Checks if the provided item has valid content on the specified field
	 * Valid Content means:
	 * 			1. not be null
	 * 			2. not empty
	 * 			3. does not have the {null} value as string 			
	 */
	protected boolean selectedItemHasValidContentOnField(ContentValues item, String fieldName)
	{
		// The "{null}" check ignores case, so "{NULL}" also counts as absent.
		return (item != null && item.containsKey(fieldName) &&  item.getAsString(fieldName) != null && item.getAsString(fieldName).length() > 0 && !StringUtils.equalsIgnoreCase(item.getAsString(fieldName), "{null}"));
	}
	
	
	
    /**
	 * Callback used for binding data to views
	 */
	public interface ViewBinder 
	{
	    /**
	     * Binds the Object data to the view.
	     *
	     * @param view the view to bind the data to
	     *
	     * @param data data to bind to the view
	     *
	     * @param textSafeString representation of the data, never null
	     *
	     * @return true if the data was bound to the view, false otherwise
	     */
	    boolean setViewValue(View view, Object data, String textSafeString);
	}
	

	/**
	 * ----------------------------------------------------------------------------------
	 * Implements the filterable interface required by the BaseAdapter
	 * -----------------------------------------------------------------------------------
	 */
	private class SimpleFilter extends Filter 
	{
		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
	    	//--- Save last filter prefix/keyword
	    	_lastFilterPrefix = prefix;
	    	
	    	//--- Fetch more contacts automatically when required
	    	if (!_alreadyFetchingDataFromLocal && !_alreadyFetchingDataFromServer)
	    	{
	    		// Lookups stay local when the constructor marked all items as received. Otherwise
	    		// each filter request also schedules the delayed server search.
	    		if (!_allItemsAreReceived)
	    		{
		    		fetchMoreFromServer(prefix);
	    		}
	    		else
	    		{
	    			loadMoreFromDb(prefix);
	    		}
	    	}

	    	FilterResults results = new FilterResults();

	        // While this flag is set (by an item click during a fetch), the filter publishes an
	        // empty list. The dropdown stays empty until the fetch's listener clears the flag.
	        if (!_discardDataAndPreventFiltering)
	        {
	            // Filtering iterates this copy, not mData, which provider results
	            // replace.
	            mUnfilteredData = new ArrayList<Map<String, String>>( mData );
	            
	            if (prefix == null || prefix.length() == 0)
	            {
	            	ArrayList<Map<String, String>> allValues = mUnfilteredData;
	                results.values 	= allValues;
	                results.count 	= allValues.size();
                } 
	            else 
	            {
	                String prefixString = prefix.toString().toLowerCase();
	                ArrayList<Map<String, String>> unfilteredValues = mUnfilteredData;
	                int count 										= unfilteredValues.size();
	                
	                ArrayList<Map<String, String>> newValues 		= new ArrayList<Map<String, String>>(count);
	        
	                for (int i = 0; i < count; i++) 
	                {
	                	Map<String, String> map = unfilteredValues.get(i);
	                	
	                	if(map != null)
	                    {
	                		int len = mTo.length;
	                		// The match is a case-insensitive substring test, first on
	                		// displayname, then on emailaddress. The break adds each row once; for
	                		// example, prefix "jo" matches display name "Maria Jones".
	                		for(int j=0;j<len;j++)
	                		{
	                			String value = map.get(mFrom[j]);
	                			if (StringUtils.contains(value.toLowerCase(), prefixString)) 
	                			{
		                        	newValues.add(map);
		                        	break;
	                            }
	                		}
	                    }
	                }
		        
	                results.values = newValues;
	                results.count = newValues.size();
	            }
	        }
	        else
	        {
	        	ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	        	results.values = list;
	        	results.count = list.size();
	        }

    	    return results;
		}

	
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// mData becomes the filtered list itself, so the next performFiltering works on this
			// subset. Rows dropped by a longer prefix return only when a provider reload refills
			// mData. Provider results then replace this list object.
			mData = (List<HashMap<String, String>>)results.values;
	        if (results.count > 0) {
	        	ContactsAdapter.this.notifyDataSetChanged();
	        } else {
	        	// An empty result invalidates the data set instead of reporting a change.
	        	ContactsAdapter.this.notifyDataSetInvalidated();
	        }
		}    
	}
	
	
	// -----------------------------------------------------------------------------------
	// Initialises the handler for capturing events occurring on compose email autocomplete suggestion item 
	// -----------------------------------------------------------------------------------
	private void initialiseAutocompleteItemClickListener()
	{              
		_autocompleteItemClickedListener = new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?>parent, View view, int position, long id)
			{
				if(!_alreadyFetchingDataFromLocal && !_alreadyFetchingDataFromServer)
				{
					// With no fetch in flight, the click only cancels a pending server search, so
					// picking a suggestion does not trigger one. During a fetch, the discard flag
					// makes the next re-filter publish no rows instead.
					_delayedFetchHandler.removeMessages(FETCH_MORE_CONTACTS_FROM_SERVER);
				}
				else
				{
					_discardDataAndPreventFiltering = true;
				}
			}
	    };         
	}
	
	
	
	/**
	 * Retrieves the listener for capturing user's interaction with the items of the Contacts Autocomplete input field
	 */
	public AdapterView.OnItemClickListener getOnItemClickedListener()
	{
		return _autocompleteItemClickedListener;
	}
	
	

}
