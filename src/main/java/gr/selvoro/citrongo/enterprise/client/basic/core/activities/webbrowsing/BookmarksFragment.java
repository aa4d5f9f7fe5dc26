/*
 * Shows two collapsible grids of bookmarks: one read from a server bookmarks file, the other
 * holding the user's own bookmarks. The fragment reads the app id, the server file name and a flag
 * that allows user bookmarks from its arguments in onCreateView, loads both lists through
 * Bookmarks and then wires up the expand and collapse headers. Tapping a bookmark passes its URL
 * to the host activity through one of the two listener interfaces. A long press on a user bookmark
 * asks for confirmation, deletes it and reloads the user list in place through createCollector and
 * refreshBookmark.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.BookmarkItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.Bookmarks;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BookmarksFragment extends Fragment {
	/**
	 * Stays null when no server file is given or loading fails. The server item-click handler
	 * looks up a URL here by grid position.
	 */
	private ArrayList<BookmarkItem> serverBookmarksValues;
	/**
	 * The list exactly as Bookmarks.getUserBookmarks returns it, possibly null. Tap and delete
	 * handlers index it by grid position, which works because createCollector copies it in the
	 * same order into myBookmarksValuesarr.
	 */
	private ArrayList<BookmarkItem> myBookmarksValues;


	/**
	 * An empty string means there is no server file, and onCreateView then skips loading server
	 * bookmarks.
	 */
	private String _serverBookmarksFile = "";
	private boolean allowUserBookmarks = false;

	private String _appId;
	/**
	 * Each flag is true while its section is expanded, and each click flips it.
	 */
	private Boolean _isServerBookmarksButtonClicked = false;
	private Boolean _isMyBookmarksButtonClicked = false;

	private ImageButton _server_bookmarks_img;
	private RelativeLayout _server_rel_layout;
	private RelativeLayout _expandable_server;
	private GridView _serverGridView;

	private ImageButton _my_bookmarks_img;
	private RelativeLayout _my_rel_layout;
	private GridView _myGridView;
	private RelativeLayout _expandable_my_bookmarks;

	/**
	 * The list handed to the user-bookmarks adapter in createGrid. createCollector clears and
	 * refills this same object instead of replacing it.
	 */
	private ArrayList<BookmarkItem> myBookmarksValuesarr;

	private BookmarkImageAdapter bookmarkAdapter;

	private onPassServerBookmarksDataListener passServerBookmarksListener;

	private onPassBookmarksDataListener passBookmarksListener;

	// Toggle views used by ServerBookmarksToggleListener and MyBookmarksToggleListener
	private CompoundButton _serverCheckBox;
	private View _serverContainer;
	private CompoundButton _myCheckBox;
	private View _myContainer;

	/**
	 * The host activity must implement both listener interfaces, and both fields end up referring
	 * to that same activity. If the activity implements neither or only one, the cast failure is
	 * rethrown as a new ClassCastException that includes the activity's toString.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			passBookmarksListener = (onPassBookmarksDataListener) activity;
			passServerBookmarksListener = (onPassServerBookmarksDataListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDayListenner");
		}
	}

	/**
	 * Called with the key "bookmarkurl" and the URL when a user bookmark is tapped.
	 */
	public static interface onPassBookmarksDataListener {
		public void passBookmarksData(String key, String data);

	}

	/**
	 * Called with the key "serverbookmarkurl" and the URL when a server bookmark is tapped.
	 */
	public static interface onPassServerBookmarksDataListener {
		public void passServerBookmarksData(String key, String data);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		LayoutInflater inflaterGridView = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflaterGridView.inflate(R.layout.bookmarksfragment, null);

		_server_rel_layout = (RelativeLayout) view.findViewById(R.id.server_rel_layout);
		_expandable_server = (RelativeLayout) view.findViewById(R.id.expandable_server);
		_serverGridView = (GridView) view.findViewById(R.id.localbookmarks_gridview);
		_server_bookmarks_img = (ImageButton) view.findViewById(R.id.server_bookmarks_img);
		_server_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_more);

		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments Bundle. The keys themselves are optional.
		if (getArguments().containsKey("appid")) {
			_appId = getArguments().getString("appid");
		}

		if (getArguments().containsKey("serverBookmarksFile")) {
			_serverBookmarksFile = getArguments().getString("serverBookmarksFile");
		}
		// Any parse or IO failure is only printed. serverBookmarksValues then stays null, and the
		// server section is not shown.
		if(!_serverBookmarksFile.equals("")){
			try {
				serverBookmarksValues = Bookmarks.getServerBookmarks(_serverBookmarksFile,_appId);
			} catch (ParserConfigurationException e2) {
				e2.printStackTrace();
			} catch (SAXException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		if (serverBookmarksValues != null) {
			for (int i = 0; i < serverBookmarksValues.size(); i++) {
				_serverGridView.setAdapter(new BookmarkImageAdapter(getActivity(), i, serverBookmarksValues, true));
			}
		}
		// The server header is made visible only when there is at least one server bookmark. Both
		// a null list and an empty list leave it as the layout defines it.
		if( serverBookmarksValues != null && serverBookmarksValues.size() !=0){
			_server_rel_layout.setVisibility(View.VISIBLE);
		}

		// The arrow button and the header layout share this listener, so a click on either toggles
		// the section. The item-click listener is registered again on each expand. It reads
		// serverBookmarksValues at the tapped position.
		View.OnClickListener serverBookmarksOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_isServerBookmarksButtonClicked) {
					_server_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_less);
					_expandable_server.setVisibility(View.VISIBLE);
					_serverGridView.setVisibility(View.VISIBLE);
					_isServerBookmarksButtonClicked = true;
					_serverGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							passServerBookmarksListener.passServerBookmarksData("serverbookmarkurl", serverBookmarksValues.get(position).getUrl());
						}
					});
				} else {
					_server_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_more);
					_expandable_server.setVisibility(View.GONE);
					_serverGridView.setVisibility(View.GONE);
					_isServerBookmarksButtonClicked =false;
				}
			}
		};

		_server_bookmarks_img.setOnClickListener(serverBookmarksOnClickListener);
		_server_rel_layout.setOnClickListener(serverBookmarksOnClickListener);

		_my_rel_layout = (RelativeLayout) view.findViewById(R.id.my_rel_layout);
		// allowUserBookmarks defaults to false, so the user section header appears only when the
		// argument is explicitly true.
		if (getArguments().containsKey("allowUserBookmarks")) {
			allowUserBookmarks = getArguments().getBoolean(	"allowUserBookmarks");
		}
		if(allowUserBookmarks){
			_my_rel_layout.setVisibility(View.VISIBLE);
		}

		_myGridView = (GridView) view.findViewById(R.id.mybookmarks_gridview);

		_expandable_my_bookmarks = (RelativeLayout) view
				.findViewById(R.id.expandable_my_bookmarks);

		_my_bookmarks_img = (ImageButton) view
				.findViewById(R.id.my_bookmarks_img);

		_my_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_more);


		// If loading fails, myBookmarksValuesarr is still made non-null so that createGrid can
		// build its adapter, and the user grid then shows nothing.
		try{
			createCollector();

		}catch(Exception e){
			e.printStackTrace();
			if(myBookmarksValuesarr == null){
				myBookmarksValuesarr = new ArrayList<BookmarkItem>();
			}
		}

		createGrid();

		// Works like the server listener. Expanding also registers a long-press handler that
		// deletes a bookmark and a tap handler that passes its URL.
		View.OnClickListener onMyBookmarksClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_isMyBookmarksButtonClicked) {
					_my_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_less);
					_expandable_my_bookmarks.setVisibility(View.VISIBLE);
					_myGridView.setVisibility(View.VISIBLE);
					_myGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
							AlertDialog alertDialog= new AlertDialog.Builder(getActivity()).create();

							alertDialog.setTitle("Delete bookmark");
							alertDialog.setMessage("Are you sure?");
							// The OK button deletes the bookmark at the long-pressed position in
							// myBookmarksValues and then reloads the list. Reload errors are only
							// printed.
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Bookmarks.deleteBookmark(myBookmarksValues.get(position),_appId);
									try {
										refreshBookmark();
									} catch (ParserConfigurationException e) {
										e.printStackTrace();
									} catch (SAXException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
							alertDialog.setIcon(R.drawable.ic_action_delete);
							alertDialog.show();
							// Returning true marks the long press as consumed.
							return true;
						}
					});

					_myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							passBookmarksListener.passBookmarksData("bookmarkurl",myBookmarksValues.get(position).getUrl());
						}
					});
					_isMyBookmarksButtonClicked = true;
				} else {
					_my_bookmarks_img.setBackgroundResource(R.drawable.ic_action_expand_more);
					_expandable_my_bookmarks.setVisibility(View.GONE);
					_myGridView.setVisibility(View.GONE);
					_isMyBookmarksButtonClicked = false;

				}
			}
		};

		_my_bookmarks_img.setOnClickListener(onMyBookmarksClickListener);
		_my_rel_layout.setOnClickListener(onMyBookmarksClickListener);


		return view;
	}


	/**
	 * Must run after createCollector, which guarantees myBookmarksValuesarr is non-null.
	 * refreshBookmark uses the adapter built here, so this must also run before any refresh.
	 */
	public void createGrid() {
		bookmarkAdapter = new BookmarkImageAdapter(getActivity(), 0, myBookmarksValuesarr,false);
		_myGridView.setAdapter(bookmarkAdapter);
	}

	/**
	 * Fetches the user bookmarks first and only then clears and copies into myBookmarksValuesarr.
	 * If the fetch throws, the displayed list is left untouched. If the fetch returns null, the
	 * list ends up empty.
	 */
	public void createCollector() throws ParserConfigurationException, SAXException, IOException {

		myBookmarksValues = Bookmarks.getUserBookmarks(_appId);

		if(myBookmarksValuesarr == null){
			myBookmarksValuesarr = new ArrayList<BookmarkItem>();
		}else{
			// Clearing instead of allocating keeps the same list object that createGrid gave to
			// the adapter.
			myBookmarksValuesarr.clear();
		}
		if(myBookmarksValues != null){
			for(int i=0; i<myBookmarksValues.size();i++){
				myBookmarksValuesarr.add(myBookmarksValues.get(i));
			}

		}
	}

	/**
	 * Reloads the user list in place, then tells the adapter that its data changed. Exceptions
	 * from createCollector propagate to the caller, and in that case the adapter is not notified.
	 */
	public void refreshBookmark() throws ParserConfigurationException, SAXException, IOException{

		createCollector();
		bookmarkAdapter.setNotifyOnChange(true);
		bookmarkAdapter.notifyDataSetChanged();

	}

	/**
	 * These package-level static accessors let the loader and listener classes in this package
	 * read the fragment's private state.
	 */
	static String getAppId(BookmarksFragment fragment) {
		return fragment._appId;
	}

	static String getServerBookmarksFile(BookmarksFragment fragment) {
		return fragment._serverBookmarksFile;
	}

	static boolean isAllowUserBookmarks(BookmarksFragment fragment) {
		return fragment.allowUserBookmarks;
	}

	static CompoundButton getServerCheckBox(BookmarksFragment fragment) {
		return fragment._serverCheckBox;
	}

	static View getServerContainer(BookmarksFragment fragment) {
		return fragment._serverContainer;
	}

	static CompoundButton getMyCheckBox(BookmarksFragment fragment) {
		return fragment._myCheckBox;
	}

	static View getMyContainer(BookmarksFragment fragment) {
		return fragment._myContainer;
	}


	/**
	 * Renders BookmarkItem entries into grid cells. Group 0 matches the server key and group 1
	 * matches the user key used by BookmarksLoader.
	 */
	static class BookmarksGridAdapter extends DataAdapter<BookmarkItem> {

		private static final int GROUP_SERVER_BOOKMARKS = 0;
		private static final int GROUP_USER_BOOKMARKS = 1;

		private int group;

		public BookmarksGridAdapter(Context context, int group) {
			super(context);
			this.group = group;
		}

		/**
		 * Inflates a cell only when there is no recycled view, storing a ViewHolder in the tag.
		 * Recycled views reuse the holder's cached ImageView and TextView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_item_bookmark, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BookmarkItem bookmark = getItem(position);
			holder.text.setText(bookmark.getTitle());
			// Server bookmarks always show the same folder drawable. Any group other than 0 shows
			// the bookmark's own bitmap.
			if (group == GROUP_SERVER_BOOKMARKS) {
				holder.image.setImageResource(R.drawable.thumb_bookmark_widget_folder_holo);
			} else {
				holder.image.setImageBitmap(bookmark.getImage());
			}
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView text;

			public ViewHolder(View rootView) {
				image = (ImageView) rootView.findViewById(R.id.image);
				text = (TextView) rootView.findViewById(R.id.text);
			}

		}

	}

	public interface OnBookmarkClickListener {
		void onBookmarkClick(String key, String url);
	}

}
