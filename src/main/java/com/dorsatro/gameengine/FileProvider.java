/*
 * Extends the support FileProvider so that every query result also has a _data column. The
 * parent's cursor is copied row by row into a MatrixCursor whose column list gains _data when it
 * lacks one. Only the original columns are filled, so an added _data stays null in each row, and
 * every copied value is read back as a string.
 */
package com.dorsatro.gameengine;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

public class FileProvider extends android.support.v4.content.FileProvider
{
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      Cursor origin = super.query(uri, projection, selection, selectionArgs, sortOrder);
      String[] columns = origin.getColumnNames();
      final String[] newColumns = addDataColumn(columns);

      //copy a new cursor with adding _data (file path)
      MatrixCursor extension = new MatrixCursor(newColumns, origin.getCount());
      // Rewinds to before the first row, so that the loop's first moveToNext lands on row 0
      // wherever the parent's cursor was left.
      origin.moveToPosition(-1);
      while (origin.moveToNext())
      {
         final MatrixCursor.RowBuilder row = extension.newRow();
         for (int i = 0; i < columns.length; i++)
            row.add(origin.getString(i));
      }

      return extension;
   }

   /**
    * Returns the same array when _data is already present; otherwise it returns a copy one longer
    * with _data last, so [_display_name, _size] becomes [_display_name, _size, _data].
    */
   private String[] addDataColumn(String[] array)
   {
      for (String col : array)
         if ("_data".equals(col))
            return array;
      int len = array.length;
      final String[] result = Arrays.copyOf(array, len + 1);
      result[len] = "_data";
      return result;
   }
}
