/*
 * Runs content-provider queries off the calling thread through AsyncQueryHandler and passes each
 * resulting cursor to a listener that is held only weakly, so a pending query does not keep the
 * listener alive. Every query uses token -1 and no cookie, so a listener cannot tell concurrent
 * results apart by token.
 */
package app.support;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class AsyncQueryHelper extends AsyncQueryHandler {
	
	private WeakReference<QueryListener> listener;
	
	public AsyncQueryHelper(ContentResolver cr, QueryListener listener) {
		super(cr);
		setListener(listener);
	}
	
	public void setListener(QueryListener listener) {
		this.listener = new WeakReference<QueryListener>(listener);
	}

	public void queryUri(Uri uri, String[] columns) {
		// Token -1 and a null cookie are passed through unchanged to onQueryComplete.
		startQuery(-1, null, uri, columns, null, null, null);
	}
	
	public void queryWithSortOrder(Uri uri, String[] columns, String sortOrder) {
		startQuery(-1, null, uri, columns, null, null, sortOrder);
	}
	
	public void queryWithArgs(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		startQuery(-1, null, uri, columns, selection, selectionArgs, sortOrder);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// If the listener has been collected, the cursor is closed here; otherwise ownership
		// passes to the listener, which must close it.
		QueryListener callback = listener == null ? null : listener.get();
		if(callback != null) {
			callback.onQueryResult(token, cookie, cursor);
		} else {
			// Prevent cursor leak if client released it
			if(cursor != null)
				cursor.close();
		}
	}

	public interface QueryListener {
		public void onQueryResult(int token, Object cookie, Cursor cursor);
	}
}
