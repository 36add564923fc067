/*
 * A white TableLayout form of label and text-field rows inside a RelativeLayout. setAttr appends
 * attr.num rows from the names, values and hits arrays, with a divider image between consecutive
 * rows. Table children therefore alternate row, divider, row, and row i sits at child index 2i,
 * which every index accessor relies on. addViewInRowAtIndex and setRowHeightByIndex restyle a row
 * that setAttr has already built.
 */
package wc.myView;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class BaseForm extends RelativeLayout {
	
	Context context;
	int dp5;
	TableLayout table;
	LayoutParams rlparams;
	TableLayout.LayoutParams tlparams;
	TableRow.LayoutParams trparams;

	public class Attr {
		/**
		 * The constructor is package-private, so code outside this package fills the instance
		 * returned by getAttr.
		 */
		Attr(){
			
		}
		public String[] names;
		public String[] values;
		public String[] hits;
		public int num;
		public int width = LayoutParams.MATCH_PARENT;
		public int height = LayoutParams.WRAP_CONTENT;
		public int rowh;
	}
	private Attr attr = new Attr();

	public BaseForm(Context _context) {
		super(_context);
		context = _context;
		dp5 = tools.dip2px(context, 5);
		// The default field height is 40 dp in pixels; setAttr uses whatever rowh the Attr passed
		// to it holds.
		attr.rowh = tools.dip2px(context, 40);

		table = new TableLayout(context);
		rlparams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		table.setLayoutParams(rlparams);
		table.setPadding(dp5*2, dp5, dp5*2, dp5);
		table.setBackgroundColor(Color.WHITE);
		addView(table);
	}

	public Attr getAttr() {
		return attr;
	}

	public void setAttr(Attr attr) {
		this.attr = attr;
		// names, values and hits must each hold at least num entries. Rows are appended without
		// clearing the table, so a second call adds more rows.
		for (int i = 0; i < attr.num; i++) {
			TableRow tr = new TableRow(context);
			tlparams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(tlparams);
			table.addView(tr);

			TextView tv = new TextView(context);
			// Weights 2.1 and 7.9 give the label 21% and the field 79% of the row width.
			trparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
			trparams.weight = 2.1f;
			tv.setGravity(android.view.Gravity.LEFT
					| android.view.Gravity.CENTER);
			tv.setLayoutParams(trparams);
			tv.setTextColor(app.getUI().textcolor_deep);
			tv.setText(attr.names[i]);
			tr.addView(tv);
			
			EditText et = new EditText(context);	
			trparams = new TableRow.LayoutParams(0, attr.rowh);
			trparams.weight = 7.9f;
			et.setLayoutParams(trparams);		
			et.setText(attr.values[i]);
			// A non-empty value puts the cursor at its end.
			if(!"".equals(attr.values[i])){
				Editable ea = et.getText();
				et.setSelection(ea.length());
			}			
			et.setHint(attr.hits[i]);
			et.setTextSize(app.getUI().textsize+1);
			et.setBackgroundColor(Color.WHITE);
			et.setHintTextColor(app.getUI().textcolor_light);
			et.setTextColor(app.getUI().textcolor_deep);
			tr.addView(et);			
			// No divider follows the last row.
			if (i < attr.num - 1) {
				ImageView split = new ImageView(context);
				tlparams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						dp5 / 10 + dp5 * 2);
				split.setLayoutParams(tlparams);
				split.setPadding(0, dp5, 0, dp5);
				split.setScaleType(ImageView.ScaleType.FIT_XY);
				split.setImageResource(R.drawable.split);
				table.addView(split);
			}
		}
	}
	
	public EditText getEditTextByIndex(int index){
		// An index past the last row makes getChildAt return null, so the method returns null.
		TableRow tr = (TableRow)table.getChildAt(index*2);
		return tr != null ? (EditText)tr.getChildAt(1):null;
	}
	
	public RelativeLayout getRelativeLayoutByIndex(int index){
		TableRow tr = (TableRow)table.getChildAt(index*2);
		return tr != null ? (RelativeLayout)tr.getChildAt(1):null;
	}
	
	public TableRow getTableRowByIndex(int index){
		TableRow tr = (TableRow)table.getChildAt(index*2);
		return tr ;
	}
	
	/**
	 * Replaces the field cell with a RelativeLayout of the same weight and rowh, holding a new
	 * EditText refilled from values and hits with v added after it. Afterwards child 1 is that
	 * RelativeLayout, read through getRelativeLayoutByIndex; the EditText casts in
	 * getEditTextByIndex and setRowHeightByIndex no longer match it.
	 */
	public void addViewInRowAtIndex(int index,View v){
		TableRow tr = (TableRow)table.getChildAt(index*2);
		if(tr != null){	
			tr.removeViewAt(1);
			RelativeLayout rl = new RelativeLayout(context);
			trparams = new TableRow.LayoutParams(0, attr.rowh);
			trparams.weight = 7.9f;	
			rl.setPadding(0, dp5, 0, 0);
			rl.setLayoutParams(trparams);
			EditText et = (EditText)tr.getChildAt(1);
			tr.removeView(et);
			tr.addView(rl);
			
			EditText et1 = new EditText(context);
			et1.setText(attr.values[index]);
			if(!"".equals(attr.values[index])){
				Editable ea = et1.getText();
				et1.setSelection(ea.length());
			}
			et1.setHint(attr.hits[index]);
			et1.setTextSize(app.getUI().textsize+1);
			et1.setBackgroundColor(Color.WHITE);
			et1.setHintTextColor(app.getUI().textcolor_light);
			et1.setTextColor(app.getUI().textcolor_deep);
			rl.addView(et1);
			rl.addView(v);	
		}
	}
	
	public void setRowHeightByIndex(int index,int h){
		TableRow tr = (TableRow)table.getChildAt(index*2);
		if(tr != null){	
			TextView tv = (TextView)tr.getChildAt(0);		
			trparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
			// Changes the split to 25% label and 75% field and gives the row height h, with both
			// cells filling it.
			trparams.weight = 2.5f;
			tv.setLayoutParams(trparams);
			EditText et = (EditText)tr.getChildAt(1);
			trparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
			trparams.weight = 7.5f;
			et.setLayoutParams(trparams);		
			tlparams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,h);
			tr.setLayoutParams(tlparams);
		}
	}
}
