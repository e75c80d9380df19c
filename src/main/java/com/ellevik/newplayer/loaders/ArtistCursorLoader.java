/*
 * Loads artist rows for a URI, projection, selection and sort order chosen by the caller, and
 * copies them into a MatrixCursor with the same column names. The name in column 1 goes through
 * EncodingUtils when the Cyrillic tag setting is on. The overridden getters and setters store the
 * query parameters in this class's own fields, and getCursor reads them from there.
 * loadInBackground runs getCursor and, when it returns a cursor, registers the loader's observer
 * and sets mUri as its notification URI.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;

public class ArtistCursorLoader extends CursorLoader {
        
       /**
        * getCursor uses these values, not the superclass's copies, so the setters below decide
        * what the next load queries.
        */
       String[] mProjection;
       String mSelection;
       String[] mSelectionArgs;
       String mSortOrder;
       Uri mUri;
       Cursor mCursor;
       /**
        * Reloads this loader through onContentChanged when a registered cursor sees its data
        * change.
        */
       final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();


        /**
         * Sets the parameters on the superclass and in this class's own fields.
         */
        public ArtistCursorLoader(Context context, Uri uri,
                        String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
                super(context, uri, projection, selection, selectionArgs, sortOrder);
                
                mUri = uri;
                mProjection = projection;
                mSelection = selection;
                mSelectionArgs = selectionArgs;
                mSortOrder = sortOrder;
                
        }


        /**
         * All query fields stay null until the setters are called, and at least a URI and
         * projection must be set before a load.
         */
        public ArtistCursorLoader(Context context) {
                super(context);
        }

        @Override
        public Uri getUri() {
                return mUri;
        }

        @Override
        public void setUri(Uri uri) {
                mUri = uri;
        }

        @Override
        public String[] getProjection() {
                return mProjection;
        }

        @Override
        public void setProjection(String[] projection) {
                mProjection = projection;
        }

        @Override
        public String getSelection() {
                return mSelection;
        }

        @Override
        public void setSelection(String selection) {
                mSelection = selection;
        }

        @Override
        public String[] getSelectionArgs() {
                return mSelectionArgs;
        }

        @Override
        public void setSelectionArgs(String[] selectionArgs) {
                mSelectionArgs = selectionArgs;
        }

        @Override
        public String getSortOrder() {
                return mSortOrder;
        }

        @Override
        public void setSortOrder(String sortOrder) {
                mSortOrder = sortOrder;
        }


        /**
         * Returns null when the query gives null, and an empty cursor when it gives no rows.
         * On null, loadInBackground registers no observer.
         */
        private Cursor getCursor(){

                // Rows are built from four values, and MatrixCursor takes one value per column, so
                // the projection must have exactly four columns: a long id, the name, and two long
                // columns.
                Cursor curs = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

                // Read once per load, so a setting change shows up on the next load.
                boolean enableCyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();

                MatrixCursor mCursor=null;

                if(curs != null){

                        final int numRows = curs.getCount();

                        mCursor = new MatrixCursor(curs.getColumnNames());

                        byte[] bytes = null;
                        String decoded = null;
                        String name;


                        for(int i=0;i<numRows;i++){
                                curs.moveToPosition(i);

                                ArrayList<Object> row = new ArrayList<Object>();

                                // The id at column 0 is copied as a long.
                                row.add(curs.getLong(0));

                                if(enableCyrillic)
                                	name = EncodingUtils.checkAndDecodeIfNeeded(curs.getString(1), decoded, bytes);
                                else
                                        name = curs.getString(1);
                                row.add(name);
                                // Columns 2 and 3 are copied as longs and never decoded.
                                row.add(curs.getLong(2));
                                row.add(curs.getLong(3));

                                mCursor.addRow(row);

                                }

                }
                // Closed only after every row has been copied.
                if(curs!=null) curs.close();

                return mCursor;


        }


        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor loadInBackground() {
                Cursor cursor = getCursor();
                if (cursor != null) {
                        // Ensure the cursor window is filled
                        cursor.getCount();
                        cursor.registerContentObserver(mObserver);
                        // Changes notified on mUri reach the observer registered above.
                        cursor.setNotificationUri(getContext().getContentResolver(), mUri);
                }
                return cursor;
        }
}
