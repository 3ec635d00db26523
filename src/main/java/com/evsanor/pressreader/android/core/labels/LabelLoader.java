/*
 * Reads the stored page labels of an issue's library item from the rows returned by
 * ExpungeDb.queryExpunges and turns each row into a PageLabel. It returns null when no layout or
 * no cursor is given. Otherwise it returns one label per row, which is an empty list when there
 * are no rows.
 */
package com.evsanor.pressreader.android.core.labels;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evsanor.pressreader.android.core.article.IssueLayout;
import com.evsanor.pressreader.android.core.article.PageRegion;
import com.evsanor.pressreader.android.core.expunge.db.ExpungeDb;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LabelLoader {
	public static List<PageLabel> loadLabels(IssueLayout format){
		if (format == null){
			return null;
		}
		
		Cursor cursor = ExpungeDb.queryExpunges(format.getLibraryItem());
		if (cursor == null){
			return null;
		}
		
		// The Gson type token is built once for all rows; it makes the rects JSON decode into an
		// ArrayList of PageRegion.
		Type type =  new TypeToken<ArrayList<PageRegion>>() {}.getType();
		List<PageLabel> labels = new ArrayList<>();
		try{
			// Column indexes are looked up once, before the loop; getColumnIndex returns -1 for a
			// missing column.
			int columnId = cursor.getColumnIndex("my_library_item_id");
			int columnPageNumber = cursor.getColumnIndex("page_number");
			int columnLabel = cursor.getColumnIndex("label");
			int columnLabelOrientation = cursor.getColumnIndex("label_orientation");
			int columnFontName = cursor.getColumnIndex("font_name");
			int columnFontSize = cursor.getColumnIndex("font_size");
			int columnFontColor = cursor.getColumnIndex("font_color");
			int columnBorderStyle = cursor.getColumnIndex("border_style");
			int columnBorderThickness = cursor.getColumnIndex("border_thickness");
			int columnBorderColor = cursor.getColumnIndex("border_color");
			int columnFillColor = cursor.getColumnIndex("fill_color");
			int columnRects = cursor.getColumnIndex("rects");
			
			while(cursor.moveToNext()){
				PageLabel label = new PageLabel();
				label.id = cursor.getLong(columnId);
				label.pageNumber = cursor.getInt(columnPageNumber);
				label.label = cursor.getString(columnLabel);
				label.labelOrientation = cursor.getInt(columnLabelOrientation);
				label.fontName = cursor.getString(columnFontName);
				label.fontSize = cursor.getInt(columnFontSize);
				label.fontColor = cursor.getInt(columnFontColor);
				// Border style and thickness are stored as ordinals, so 1 becomes Solid and 2
				// becomes Thick; an out-of-range value throws ArrayIndexOutOfBoundsException.
				label.borderStyle = PageLabel.BorderStyle.values()[cursor.getInt(columnBorderStyle)];
				label.borderThickness = PageLabel.BorderThickness.values()[cursor.getInt(columnBorderThickness)];
				label.borderColor = cursor.getInt(columnBorderColor);
				label.fillColor = cursor.getInt(columnFillColor);
				
				// A JSON error affects only this label: the exception is printed and rects keeps
				// its initial empty list.
				try {
					Gson gson = new Gson();
					label.rects = gson.fromJson(cursor.getString(columnRects), type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				labels.add(label);
			}
		}finally{
			// The cursor is closed even when reading a row throws.
			cursor.close();
		}
		return labels;
	}
}
