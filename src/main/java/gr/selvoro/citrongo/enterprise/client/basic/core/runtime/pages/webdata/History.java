/*
 * Records visited urls per app id in a History table and lists them newest first. It uses the same
 * private database name and VirtualMachine calls as Bookmarks. Each row holds a random UUID key, a
 * millisecond timestamp stored as text, the url and the app id.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import timber.log.Timber;

public class History 
{
	
	public static  final String  DB_NAME="GOCustomDBPrivate";
	
	
	public static void addHistoryLink(String hisItemUrl, String appid)
	{
		StringBuilder  sqlInsert=new  StringBuilder();
		
		// getTimeInMillis gives milliseconds since the epoch, so getAllHistory can parse it back
		// with Long.parseLong.
		Calendar timeStamper=GregorianCalendar.getInstance();
		String  timestamp= String.valueOf(timeStamper.getTimeInMillis());
		
		
		// Each call gets a fresh UUID key, so revisiting a url adds a new row rather than updating
		// the old one.
		sqlInsert.append("replace into History (key,timedate,url,appid) values(");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(UUID.randomUUID().toString()));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(timestamp));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(hisItemUrl));
		sqlInsert.append(",");
		sqlInsert.append(DatabaseUtils.sqlEscapeString(appid));
		sqlInsert.append(")");
		
		
		Timber

				.d("addHistoryLink:sql[" + sqlInsert + "]");

		VirtualMachine
				.getVMExecutionContext()
				.databaseExecuteSQL(DB_NAME, sqlInsert.toString());
 	}
	
	
	
	public static void deleteHistory(String appid)
	{
	   // Removes every history row for the app id in one statement.
	   String  sqlDelete=String.format("delete from History where appid=%s",DatabaseUtils.sqlEscapeString(appid));
	   
	   Timber

				.d("deleteHistory:sql[" + sqlDelete + "]");

		VirtualMachine
				.getVMExecutionContext()
				.databaseExecuteSQL(DB_NAME, sqlDelete);
	}
	
	
	
	public static ArrayList<HistoryItem> getAllHistory(String appid)
	{
		// Results are sorted by timedate, newest first. A null or empty result gives an empty
		// list.
		String  sqlSelect="select * from History where appid="+DatabaseUtils.sqlEscapeString(appid)+" order by timedate desc";


		Timber

				.d("getAllHistory:sql[" + sqlSelect + "]");
		
		ArrayList<HistoryItem>  allHistory=new ArrayList<HistoryItem>();
		
		ArrayList<ContentValues> allhistoryfromDb=VirtualMachine.getVMExecutionContext().databaseExecuteQuery(DB_NAME, sqlSelect);
		
		
		if(allhistoryfromDb==null || allhistoryfromDb.size()==0)
			return  allHistory;
		
		
		for(ContentValues   item: allhistoryfromDb)
    	{
    	  // A null or non-numeric timedate throws NumberFormatException here, which abandons the
    	  // entire list.
    	  long  time=Long.parseLong(item.getAsString("timedate"));
    		
    	  HistoryItem itemInfo=new HistoryItem(item.getAsString("key"), item.getAsString("url"),time);
    	  allHistory.add(itemInfo);
    		
    	}
		
		return  allHistory;
	}
	
}
