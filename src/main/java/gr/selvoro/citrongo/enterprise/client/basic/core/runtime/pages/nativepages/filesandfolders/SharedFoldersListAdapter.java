package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativePagesResourceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.List;

/**
 * Extends the base Android ListView adapter in order to customize the way that items are displayed in the ListView.
 */
public class SharedFoldersListAdapter extends DataAdapter<ContentValues> {
    /**
     * Instantiates a new ContentValues adapter.
     * @param context  the context
     */
    public SharedFoldersListAdapter(Context context) {
        super(context);
    }

    /**
     * Instantiates a new ContentValues adapter.
     * @param context  the context
     * @param dataSet  the DataSet
     */
    public SharedFoldersListAdapter(Context context, List<ContentValues> dataSet) {
        // call the constructor of the super class
        super(context, dataSet);
    }

    /**
     * Builds one shared-folder row, reusing a recycled row and its ViewHolder when one is passed
     * in. The icon, text, text size and background are set on every call, so a recycled row keeps
     * none of these from the item it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reference to the view that is going to be returned
        View view;

        // holder variable that is going to keep all the inner views of the returned view
        ViewHolder holder = null;

        // initialize/re-initialize the view
        if (convertView == null) {
            // inflate the custom layout
            view = getLayoutInflater().inflate(R.layout.native_page_fileandfolders_list_row, parent, false);

            // scrape all the internal views of the inflated layout
            holder = new ViewHolder(view);

            // set view's tag
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row must have been inflated by this method, since its tag is cast
            // straight to ViewHolder.
            holder = (ViewHolder) view.getTag();
        }

        // get the data item
        ContentValues data = getItem(position);

        // set the icon
        if (SessionData.getInstance().isOperatingOnCloud()) {
            // Cloud mode takes precedence over the subscription id, which is then not read at all.
            // Otherwise "subscriptionid" must be present, or the equals and startsWith calls below
            // throw.
            holder.icon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getContext(), R.drawable.ic_folder_cloud_primary_48dp, 10.0F));
        } else if (data.getAsString("subscriptionid").equals("SharepointFiles")) {
            // This branch needs an exact match, while the next one matches any id beginning with
            // "BoxFiles_". Any other id gets the generic shared-folder icon.
            holder.icon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getContext(), R.drawable.ic_sharepoint_folder_primary_48dp, 10.0F));
        } else if (data.getAsString("subscriptionid").startsWith("BoxFiles_")) {
            holder.icon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getContext(), R.drawable.ic_folder_box_primary_48dp, 10.0F));
        } else {
            holder.icon.setImageBitmap(NativePagesResourceProvider.getResizedResource(getContext(), R.drawable.ic_folder_shared_primary_48dp, 10.0F));
        }

        // set the text
        holder.text.setText(data.getAsString("subscriptionname"));
        holder.text.setTextSize(StyleManager.getBigFontSize());

        // set the background
        holder.root.setBackgroundResource(R.drawable.nativelist_item_style);

        // return the view
        return view;
    }

    /**
     * Stores all the Views of the layout so they are looked up once and reused fast by the
     * {@link SharedFoldersListAdapter} class.
     */
    static class ViewHolder {
        /**
         * Caches the root View of the layout.
         */
        View root;

        /**
         * Caches the sharedFolderIcon ImageView so the findViewById method is executed only once in the {@link SharedFoldersListAdapter#getView(int, View, ViewGroup)} method.
         */
        ImageView icon;

        /**
         * Caches the sharedFolderHeaderLine TextView so the findViewById method is executed only once in the {@link SharedFoldersListAdapter#getView(int, View, ViewGroup)} method.
         */
        TextView text;

        /**
         * Looks up the three views once per inflated row; every later bind of that row reuses
         * these references.
         */
        ViewHolder(View view) {
            // cache the views to the Views
            root = view.findViewById(R.id.root);
            icon = (ImageView) view.findViewById(R.id.sharedFolderIcon);
            text = (TextView) view.findViewById(R.id.sharedFolderHeaderLine);
        }
    }

}
