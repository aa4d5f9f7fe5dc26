/*
 * Binds each ContentValues entry of the folders list to a row with an icon and a bold name,
 * reusing inflated rows through a ViewHolder kept in the view's tag. Off the cloud, the name comes
 * from "name" and the icon is chosen by "type". On the cloud, typed entries are the static
 * shortcuts and show "name" with the local folder icon. Untyped entries are subscription rows and
 * show "subscriptionname" with the cloud folder icon.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.util.List;

public class FilesAndFoldesListAdapter extends DataAdapter<ContentValues> {

	public FilesAndFoldesListAdapter(Context context) {
		super(context);
	}
	
	public FilesAndFoldesListAdapter(Context context, List<ContentValues> data){
		super(context, data);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		String nameField = null;
		String typeField = null;
		
		// A new row is inflated only when no recycled view is offered; otherwise the holder stored
		// in its tag is reused.
		if(convertView ==null){
			convertView = getLayoutInflater().inflate(R.layout.native_page_fileandfolders_list_row,parent,false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		ContentValues item = getItem(position);
		
		
		typeField = item.getAsString("type");
		
		// Off the cloud a type not listed below sets no icon on the row.
		if(SessionData.getInstance().isOperatingOnCloud() == false){
			nameField = item.getAsString("name");
			if(StringUtils.equalsIgnoreCase(typeField,"sharedfolders")){
				holder.icon.setImageResource(R.drawable.ic_folder_shared_primary_48dp);			
			}
			else if(StringUtils.equalsIgnoreCase(typeField,"cloudfolders")){
				holder.icon.setImageResource(R.drawable.ic_folder_cloud_primary_48dp);
			}
			else if(StringUtils.equalsIgnoreCase(typeField,"localfiles")){
				holder.icon.setImageResource(R.drawable.ic_local_folder_primary_48dp);
			}
			else if(StringUtils.equalsIgnoreCase(typeField,"externalfolders")){
				holder.icon.setImageResource(R.drawable.ic_action_save);
			}			
		}
		else{
			// Typed items are static shortcuts, untyped items are cloud subscriptions
			if(typeField!=null) {
				nameField = item.getAsString("name");
				holder.icon.setImageResource(R.drawable.ic_local_folder_primary_48dp);
			}
			else {
				nameField = item.getAsString("subscriptionname");
				holder.icon.setImageResource(R.drawable.ic_folder_cloud_primary_48dp);
			}
		}

		holder.text.setText(nameField);
		// Text style and background are applied on every bind, so a recycled row always ends up
		// with the same look.
		holder.text.setTextSize(StyleManager.getBigFontSize());
		holder.text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		holder.text.setGravity(Gravity.CENTER_VERTICAL);
		holder.root.setBackgroundResource(R.drawable.nativelist_item_style);

		return convertView;
	}

	/**
	 * Holds the three child views found once at inflation, so binding does not repeat findViewById
	 * lookups.
	 */
	static class ViewHolder{
		View root;
		ImageView icon;
		TextView text;

		ViewHolder(View convertView){
			this.root = convertView.findViewById(R.id.root);
			this.icon = (ImageView) convertView.findViewById(R.id.sharedFolderIcon);
			this.text = (TextView)convertView.findViewById(R.id.sharedFolderHeaderLine);
		}
	}

}
