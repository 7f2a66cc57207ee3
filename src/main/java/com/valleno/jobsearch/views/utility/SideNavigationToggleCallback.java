/*
 * Keeps the side-menu badge counts and the log-in item's label current. The constructor registers
 * an IncomingHandler with SyncManager, and any message it receives calls reload. Opening the menu
 * calls initMenu directly. Both paths rewrite the counts from SearchDataSource and then tell the
 * list adapter to redraw.
 */
package com.valleno.jobsearch.views.utility;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.devspark.sidenavigation.ISideNavigationToggleCallback;
import com.devspark.sidenavigation.SideNavigationItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.MobileUser;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class updates the side menu counts and login label when the menu is toggled or a sync message arrives
 * 
 */
public class SideNavigationToggleCallback implements ISideNavigationToggleCallback {
	private IncomingHandler handler;
	private SideNavigationView sideNavigationView;
	private SearchDataSource searchDataSource;

	/**
	 * static class that reloads the menu when a message arrives from the sync manager
	 */
	static class IncomingHandler extends Handler {
	    /**
	     * Weak, so a registered handler does not keep this callback, its menu view or its data
	     * source alive; once collected, messages are ignored.
	     */
	    private final WeakReference<SideNavigationToggleCallback> callbackRef; 
	
	    /**
	     * Handler's default constructor binds to the looper of the thread that creates it, so
	     * reload runs on that thread.
	     */
	    IncomingHandler(SideNavigationToggleCallback callback) { 
	        callbackRef = new WeakReference<SideNavigationToggleCallback>(callback); 
	    }
	    
	    @Override
	    public void handleMessage(Message msg) { 
	        // Every message triggers a reload; its what field and contents are never read.
	        SideNavigationToggleCallback callback = callbackRef.get(); 
	        if (callback != null) { 
	            callback.reload();
	        } 
	    }
	}
	
	/**
	 * @param sideNavigationView whose menu items we update
	 * @param searchDataSource used to read the item counts
	 */
	public SideNavigationToggleCallback( SideNavigationView sideNavigationView, SearchDataSource searchDataSource ) {
		this.sideNavigationView = sideNavigationView;
		this.searchDataSource = searchDataSource;
		handler = new IncomingHandler( this );
		SyncManager.getInstance(sideNavigationView.getContext()).addHandler(handler);
	}
	
	/**
	 * When we open the side menu, we update the item counts
	 */
	@Override
	public void onSideNavigationToggle(boolean toggleOpen) { 
		// Counts are read only on opening, and only while the data source is non-null and open,
		// since initMenu queries it.
		if ( toggleOpen && searchDataSource != null && searchDataSource.isOpen() ) {
			// The adapter must be notified for the list to redraw the new counts; the cast
			// requires it to be a BaseAdapter.
			initMenu();
			((BaseAdapter)sideNavigationView.getListView().getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Initialize the menu
	 */
	private void initMenu() {
		// set the count on the number of favorites, applications, resumes and cover letters we have
    	List<SideNavigationItem> listItems = sideNavigationView.getMenuItems(); 
    	int index = 0;
    	// Items are matched by a substring of their current text, so a label that stops containing
    	// the word also stops getting its count.
    	for ( SideNavigationItem item : listItems ) {
    		if ( item.getText().contains("Favorites") ) {
    			int favoritesCount = searchDataSource.getFavoritesCount();
    			item.setCount( favoritesCount );
    		} else if ( item.getText().contains("Applied To") ) {
    			int applicationCount = searchDataSource.getApplicationCount();
    			item.setCount( applicationCount );
    		}  else if ( item.getText().contains("Resumes") ) {
    			int resumeCount = searchDataSource.getResumeCount();
    			item.setCount( resumeCount );
    		} else if ( item.getText().contains("Cover Letters") ) {
    			int coverLetterCount = searchDataSource.getCoverLetterCount();
    			item.setCount( coverLetterCount );
    		}
    		
    		// update the login/profile side menu item with the user's name or "Profile"
    		if ( index == 1 ) {
    			// The item at index 1 is treated as the log-in entry. While the user is
    			// authenticated, its text is replaced only if it still reads Sign Up or Log In, so
    			// a name set earlier is kept; an empty name gives Profile. When the user is signed
    			// out, the item is reset to Sign Up or Log In.
    			if ( item.getText().contains( "Sign Up or Log In" ) && MobileUser.authenticated ) {
    				String name = MobileUser.user.getName();
    				if ( name.length() > 0 ) {
    					item.setText( MobileUser.user.getName() );
    				}
    				else {
    					item.setText("Profile");
    				}
    			} else if ( !MobileUser.authenticated ) {
    				item.setText( "Sign Up or Log In" );
    			}
    		}
    		index++;
    	}
	}
	
	/**
	 * Reload the menu and refresh the list
	 */
	private void reload() {
		initMenu();
		((BaseAdapter)sideNavigationView.getListView().getAdapter()).notifyDataSetChanged();
	}
}
