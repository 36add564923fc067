/*
 * Lists the alarm gateways stored as type 'G' rows of the myequs table for the current area, and
 * lets the user open, rename, delete or add them. onCreate builds the header and the ListView2.
 * sql2List fills listitems, and getView1 draws each row through the MyFunc callback. listitems is
 * the shared state: taps, long presses and the row renderer all index into it, and each database
 * change is copied into it before listview.refdata redraws. Adding goes through alarmGateAdd,
 * started for a result; a RESULT_OK reply reloads the list from the database.
 */
package belnerel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.menu.DialogCloseing;
import belnerel.wc.newhome.menu.DialogItemSelected;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.list.ListView2.ListItem1;
import wc.list.ListView2.MyFunc;
import wc.myView.BaseDrawable;
import wc.myView.BaseForm;

public class alarmGate extends BaseActivity {
	/**
	 * Set to the newest instance in onCreate; nothing in this class clears it.
	 */
	static alarmGate instance = null;

	/**
	 * Rows loaded by sql2List: int1 is the table id, int2 is id2, title is the name and str1 is
	 * the gateway SSID.
	 */
	ArrayList<ListItem1> listitems;
	ListView2 listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		// headattrs is only filled inside setDataAndBody, so refHead must run after it.
		refHead(headattrs[0]);
	}

	void setHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				int what = msg.what;
				super.handleMessage(msg);
			}
		};
	}

	void setDataAndBody() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, "add" };
			headattrs[i].title = tools.International("报警网关");
		}

		// Data is loaded before ListView2 is built around the same listitems object; later reloads
		// clear and refill that object in place.
		sql2List();
		listview = new ListView2(this, R.layout.list_record, listitems, null, false);
		listview.toprefEnable = false;
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
		listview.setLayoutParams(rlparams);
		rview.addView(listview);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long vid) {
				// Position 0 is not a data row, so data rows are read at position - 1; for
				// example, a tap on position 3 opens listitems index 2.
				if (position > 0) {
					ListItem1 item = listitems.get(position - 1);
					// The study page receives the table id, id2, name and SSID of the tapped
					// gateway.
					Intent intent = new Intent(alarmGate.this, belnerel.activity.alarmGateStudy.class);
					intent.putExtra("id", item.int1);
					intent.putExtra("id2", item.int2);
					intent.putExtra("name", item.title);
					intent.putExtra("ssid", item.str1);
					startActivity(intent);
					app.pageAnim(alarmGate.this);
				}
			}
		});
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// Same one-row offset as the tap handler, kept final so the dialog callbacks
					// below can use it.
					final int pos = position - 1;
					String[] items = tools.International(new String[] { "重命名", "删除" });
					menu.select(alarmGate.this, tools.International("操作"), items, new DialogItemSelected() {
						@Override
						public void onItemClick(DialogInterface dialog, int which) {
							if (which == 0) {
								final ListItem1 item = listitems.get(pos);
								final BaseForm form = new BaseForm(alarmGate.this);
								BaseForm.Attr attr = form.getAttr();
								attr.num = 1;
								attr.names = tools.International(new String[] { "名称" });
								attr.hits = tools.International(new String[] { "自定义名称" });
								attr.values = tools.International(new String[] { item.title });
								form.setAttr(attr);
								menu.MsgBox(alarmGate.this, tools.International("重命名"), form, new DialogCloseing() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the confirm button (1) renames.
										if (which != 1) {
											return;
										}
										// The item is looked up again by pos when the dialog
										// closes, so it must still be at that index.
										ListItem1 item = listitems.get(pos);
										EditText et = form.getEditTextByIndex(0);
										item.title = et.getText().toString();
										// quotes are doubled so the name stays a single SQL literal
										Pub.getData().sqler
												.sqlexe("update myequs set name='" + et.getText().toString().replace("'", "''")
														+ "' where id=" + item.int1);
										listview.refdata();
									}
								});
							} else if (which == 1) {
								// The remote delete call and the SQL both read the item at pos, so
								// they must run before listitems.remove. The SQL also removes rows
								// whose parent is this gateway.
								Pub.getData().httpRequest.defence(listitems.get(pos).int2,
										"", "delete", null);
								Pub.getData().sqler
										.sqlexe("delete from myequs where id=" + listitems.get(pos).int1
												+ " or parent=" + listitems.get(pos).int1);
								listitems.remove(pos);
								listview.refdata();
							}
						}
					});
				}
				// The long press is reported as consumed, so lifting the finger fires no item click.
				return true;
			}
		});

		listview.setMyFunc(new MyFunc() {
			@Override
			public void loadDataFromTop() {
			}

			@Override
			public void loadDataFromBottom() {
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are drawn by getView1 from listitems; both load callbacks are empty, so
				// pulling the list loads nothing.
				return alarmGate.this.getView1(position, convertView, parent);
			}
		});
	}

	/**
	 * Clears and refills the existing list instead of replacing it, so ListView2 keeps seeing the
	 * same object; the newest ids come first. str2 joins id2 and the SSID with a full-width colon,
	 * so id2 3 and SSID GW01 give 3：GW01.
	 */
	void sql2List() {
		if (listitems == null) {
			listitems = new ArrayList<ListItem1>();
		}
		listitems.clear();

		Pub.getData().sqler.open("myequs", 1);
		Pub.getData().sqler.rsqlr("SELECT id,id2,name,gssid from myequs where areaid='"
				+ Pub.getData().sysInfo.areaid + "' and type='G' order by id desc");
		while (Pub.getData().sqler.cursor.moveToNext()) {
			ListItem1 item = new ListItem1();
			item.int1 = Pub.getData().sqler.cursor.getInt(0);
			item.int2 = Pub.getData().sqler.cursor.getInt(1);
			item.title = Pub.getData().sqler.cursor.getString(2);
			item.str1 = Pub.getData().sqler.cursor.getString(3);
			item.str2 = item.int2 + "：" + item.str1;
			listitems.add(item);
		}
	}

	/**
	 * Reuses convertView when given. str1 is blanked and str3 hidden, and every row gets a new
	 * BaseDrawable with the G icon on the UI background colour.
	 */
	private View getView1(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = getLayoutInflater().inflate(R.layout.list_record, null);
		}
		rowView.setTag(position);

		ListItem1 _listitem = listitems.get(position);

		TextView title = (TextView) rowView.findViewById(R.id.title);
		title.setText(_listitem.title);

		TextView str1 = (TextView) rowView.findViewById(R.id.str1);
		str1.setText("");

		TextView str2 = (TextView) rowView.findViewById(R.id.str2);
		str2.setText(_listitem.str2);

		TextView str3 = (TextView) rowView.findViewById(R.id.str3);
		str3.setVisibility(View.GONE);

		ImageView img = (ImageView) rowView.findViewById(R.id.img);
		BaseDrawable drawable = new BaseDrawable();
		BaseDrawable.Attr triAttr = drawable.getAttr();
		triAttr.iconame = "G";
		triAttr.bgcolor = app.getUI().backcolor;
		drawable.setAttr(triAttr);
		img.setImageDrawable(drawable);

		return rowView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headleft:
			super.onClick(v);
			break;
		case R.id.headright:
			// Caps the list at 10 gateways: with 10 or more loaded, the add page does not open.
			if (listitems.size() >= 10) {
				app.alert0(tools.International("最多添加10个报警网关"));
				break;
			}
			// Request code ADD_GATE must match the case in onActivityResult.
			super.toPageForResult(this, belnerel.activity.alarmGateAdd.class, ADD_GATE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result reloads; any other result leaves the list unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case ADD_GATE:
				app.log("onActivityResult：" + resultCode);
				sql2List();
				listview.refdata();
				break;
			}
		}
	}
}
