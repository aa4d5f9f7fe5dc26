/*
 * Adapts a list of BookmarkItem to grid cells, each inflated from grid_bookmark_images with an
 * image and a title. The imageFromServer flag, fixed at construction, gives every cell the same
 * folder drawable instead of each item's own bitmap. Count, items and ids are read straight from
 * the list given to the constructor, and the id is the position.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.BookmarkItem;

import java.util.List;

public class BookmarkImageAdapter extends ArrayAdapter<BookmarkItem> {
    private Context context;

    /**
     * The same list reference also handed to the ArrayAdapter superclass; the overrides below read
     * this reference directly.
     */
    private List<BookmarkItem> myBookmarksValues = null;
    private boolean imageFromServer;

    public BookmarkImageAdapter(final Context context,
                                final int textViewResourceId,
                                final List<BookmarkItem> bookmarks,
                                final Boolean imageFromServer) {

        super(context, textViewResourceId, bookmarks);
        this.context = context;
        this.myBookmarksValues = bookmarks;
        // Unboxed from the Boolean parameter, so passing null throws a NullPointerException here.
        this.imageFromServer = imageFromServer;

    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;

        // Reuses a recycled cell when the grid supplies one; otherwise a new cell is inflated
        // without a parent.
        if (convertView == null) {
            view = new View(context);
            view = inflater.inflate(R.layout.grid_bookmark_images, null);
        }else {
            view = convertView;
        }
        // folder icon for server bookmarks, stored thumbnail otherwise
        final BookmarkItem bookmark = myBookmarksValues.get(position);
        ImageView gridItemImage = (ImageView) view.findViewById(R.id.grid_item_image);
        if (imageFromServer) {
            gridItemImage.setImageResource(R.drawable.thumb_bookmark_widget_folder_holo);
        } else {
            gridItemImage.setImageBitmap(bookmark.getImage());
        }

        // set value into textview
        final TextView tv = (TextView) view.findViewById(R.id.grid_image_title);
        tv.setText(bookmark.getTitle());
        return view;
    }

    @Override
    public int getCount() {
        return myBookmarksValues.size();
    }

    @Override
    public BookmarkItem getItem(int position) {
        // Indexes the list directly, so a position outside 0 to size minus 1 throws.
        return myBookmarksValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or removed
        // ahead of a given bookmark.
        return position;
    }

}
