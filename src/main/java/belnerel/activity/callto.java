/*
 * Drives an intercom screen with three pages picked from a bottom menu: a dial keypad over recent
 * call records (page 0), the full call record list (page 1) and a pinyin-sorted contact list with
 * a letter sidebar and search (page 2). Call records are read from the call_record table into
 * listitems by setdata and drawn by getView1 through ListView3, which also floats the date of the
 * top row while scrolling. Keypad presses build a device number in
 * Pub.getData().remoteInfo.keyboard_equid, with its type letter in keyboard_equtype, and
 * onKeyboardClick reformats it into a blue subheader and, for type S, refilters page 0 by those
 * digits. call() checks and pads the number, writes the prefixed address to remoteInfo.equid and
 * starts the call activity, while AddOrDelContact edits the contacts table and reloads both lists.
 * Page views are built on first visit and afterwards only shown or hidden.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.sortlistview.CharacterParser;
import com.example.sortlistview.ClearEditText;
import com.example.sortlistview.PinyinComparator;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.SideBar.OnTouchingLetterChangedListener;
import com.example.sortlistview.SortAdapter;
import com.example.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import wc.myView.AddView;
import wc.myView.BaseButton;
import wc.myView.BaseForm;
import wc.myView.BottomMenu;
import wc.myView.MyPlayer;



/**
 * Keeps the page views as lazily created fields and shares keypad state through
 * Pub.getData().remoteInfo, so another screen opening later sees the last typed number and type.
 */
public class callto extends BaseActivity {

	
	/**
	 * Set by initViews and reused by filledData and filterData to get the pinyin of contact names.
	 */
	public CharacterParser characterParser;
	/**
	 * Full, unfiltered contact list; filterData always filters from this list, and adapter may be
	 * showing a filtered copy of it.
	 */
	public List<SortModel> SourceDateList;
	

	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // setData has to run before setHead and setFoot because it fills headattrs and
        // bottommenutext, and setPage needs the bottom menu buttons that setFoot creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Static handle to the most recently created instance of this activity.
        instance=this;
		
		setFrame();
		setData();
		setHead();
		setBody();
		setFoot();
		
		refHead(headattrs[0]);
		setPage(0);
	}

	
	public static MyPlayer play = null;

	/**
	 * Shared by pages 0 and 1; created on the first setPage call with index 0 or 1 and then only
	 * refilled.
	 */
	ListView3 listview;
	public ListView sortListView;
	/**
	 * Inflated once on the first visit to page 2; later visits only change its visibility.
	 */
	View listcontacts;

	LinearLayout keyboard;
	TextView subhead;

	/**
	 * Pixel heights subtracted from the screen height when sizing the lists; bottomheight stays 0
	 * in landscape because the menu sits at the side there.
	 */
	int bottomheight, keyboardheight, subheahHeight;

	static callto instance;

	/**
	 * Rows for listview, cleared and refilled by setdata; the list view's positions run one ahead
	 * of these indexes.
	 */
	ArrayList<ListItem1> listitems;

	/**
	 * Starts at 0, so the first setPage call unchecks button 0 before checking the requested one.
	 */
	int pageindex;
	String[] bottommenutext;
	BottomMenu bottommenu;

	/**
	 * Digits typed on the keypad while the type is S; setdata uses them as a LIKE filter on page 0
	 * only.
	 */
	String condition = "";


	/**
	 * Read from the "calltype" intent extra, defaulting to 0 when the extra is absent.
	 */
	public static int calltype;

	void setData() {
		// A single header page, so headattrs has one entry used by refHead in onCreate.
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].color = 0xff1ab8ec;
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("对讲");
		}

		calltype = getIntent().getIntExtra("calltype", 0);

		bottommenutext = tools.International(new String[] { "对讲", "呼叫记录",
				"联系人" });
		// The subheader is eight dp10 units tall in portrait and six in landscape; the keypad gets
		// a fixed 240 dp.
		subheahHeight = dp10 * 8;
		if (tools.isLANDSCAPE(this)) {
			subheahHeight = dp10 * 6;
		}
		keyboardheight = tools.dip2px(this, 240);

	}

	void setBody() {

	}

	void setFoot() {
		// In landscape the menu becomes a 48 dp column on the right edge of rview's parent frame;
		// in portrait it is a row of three equal buttons aligned to the bottom of rview.
		bottommenu = new BottomMenu(this);
		if (tools.isLANDSCAPE(this)) {
			BottomMenu.Attr attr = bottommenu.getAttr();

			flparams = new FrameLayout.LayoutParams(tools.dip2px(this, 48),
					LayoutParams.MATCH_PARENT);
			flparams.gravity = Gravity.RIGHT;
			bottommenu.setLayoutParams(flparams);
			bottommenu.setLandscapeStyle(1);
			bottommenu.setAttr(attr);

			FrameLayout frame = (FrameLayout) rview.getParent();
			frame.addView(bottommenu);
			// With the menu beside the content, no bottom space has to be kept free for it.
			bottomheight = 0;
		} else {
			BottomMenu.Attr attr = bottommenu.getAttr();

			attr.num = 3;
			attr.iconames = new String[] { "vcall", "vrecord", "vcontacts" };
			attr.icocolors = new int[3];
			attr.textcolor_on = 0xff1ab8ec;
			attr.titles = bottommenutext;
			attr.widths = new int[] { attr.width / 3, attr.width / 3,
					attr.width / 3 };

			// Remembered so every list height below can leave room for the portrait menu.
			bottomheight = attr.height;
			rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					attr.height);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottommenu.setPadding(0, tools.dip2px(this, 1), 0, 0);
			bottommenu.setLayoutParams(rlparams);
			bottommenu.setAttr(attr);
			rview.addView(bottommenu);
		}

		// Each button stores its own index in tag_1, and the click handler parses it back, so
		// button i always opens page i.
		BaseButton[] btns = bottommenu.btns;
		for (int i = 0; i < btns.length; i++) {
			if (btns[i] != null) {
				btns[i].setTag(R.id.tag_1, i);
				btns[i].setOnClickListener(new OnClickListener() {


					@Override
					public void onClick(View v) {

						int index = Integer.parseInt(v.getTag(R.id.tag_1)
								.toString(), 10);
						setPage(index);
					}
				});
			}
		}

	}

	/**
	 * Moves the checked state to the new menu button, sets the title and then either shows the
	 * contact page (index 2) or hides it and rebuilds the record list for index 0 or 1.
	 */
	void setPage(int index) {
		if (pageindex >= 0) {
			bottommenu.btns[pageindex].Check(false);
		}
		pageindex = index;
		bottommenu.btns[pageindex].Check(true);

		super.setBaseTitle(bottommenutext[index]);

		if (index == 2) {
			contactsLoad();
		} else {
			if (listcontacts != null) {
				listcontacts.setVisibility(View.GONE);
			}

			// listitems must be filled before the first ListView3 is constructed, because that
			// view is built over the same list object.
			setdata(index);
			if (listview == null) {
				// The subheader sits directly under the title bar at bodytop and stays hidden
				// until refSubHead finds keypad digits to show.
				subhead = AddView.getInstance().AddTextViewInRelative(this,
						(RelativeLayout) rview, RelativeLayout.ALIGN_PARENT_LEFT, LayoutParams.MATCH_PARENT,
						subheahHeight, 0, bodytop);
				subhead.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				subhead.setBackgroundColor(0xff1ab8ec);
				subhead.setTextColor(0xffffffff);
				subhead.setPadding(0, 0, dp10 * 2, 0);
				subhead.setVisibility(View.GONE);
				subhead.setTextSize(30);
				listview = new ListView3(this, R.layout.list_call_record,
						listitems, null, false);
				listview.toprefEnable = false;
				// Initial list height leaves space for title, bottom menu and keypad; for example
				// with a 1920 px screen, bodytop 150, menu 150 and keypad 720, the list gets 900
				// px.
				rlparams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, app.getUI().screenHeight
								- bodytop - bottomheight - keyboardheight);
				rlparams.topMargin = bodytop;
				listview.setLayoutParams(rlparams);
				listview.setDividerHeight(0);

				// Paging from top or bottom does nothing here; every row comes from getView1.
				listview.setMyFunc(new MyFunc() {

					@Override
					public void loadDataFromTop() {
					}

					@Override
					public void loadDataFromBottom() {
					}

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						return getView1(position, convertView, parent);
					}
				});

				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						
					}
				});

				rview.addView(listview);

				// Positions here are one ahead of listitems, so position 0 is ignored and position
				// p reads listitems[p - 1].
				listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position > 0) {

							if (pageindex == 0) {
								// On page 0 a tap copies the record's device into the keypad: the
								// leading letter picks the type and the remaining digits become
								// the typed number, so "S00010203045" leaves "00010203045".
								String selequid = listitems.get(position - 1).str4;
								if (selequid.substring(0, 1).equals("S")) {
									Pub.getData().remoteInfo.keyboard_equid = selequid
											.replace("S", "");
									setType(0);
								} else if (selequid.substring(0, 1).equals("Z")) {
									// setType(1) starts the centre type from "0000", so it runs
									// before the record's digits are stored.
									setType(1);
									Pub.getData().remoteInfo.keyboard_equid = selequid
											.replace("Z", "");
								}

								// 90013 is the id of the keypad's menu cell; running its handler
								// formats the copied number in the subheader and refilters the
								// list.
								LinearLayout ll = (LinearLayout) findViewById(90013);
								if (ll != null) {
									onKeyboardClick(ll);
								}
							}

							else if (pageindex == 1) {
								// On page 1 the options are add to contacts, call back and delete;
								// a record that already has a contact name (int1 is -1) gets a
								// delete-contact first option instead.
								String[] options = tools.International(new String[]{"添加至联系人","回拨","删除"});

								ListItem1 item = listitems.get(position - 1);
								final int op = item.int1;
								final String equid = item.str4;
								final String stime=item.str5;
								if (op == -1) {
									options[0] = tools.International("删除联系人");
								}

								menu.select(callto.this, tools.International("操作"), options,
										null, new DialogItemSelected() {

											@Override
											public void onItemClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {
													// op is 0 for a record without a contact name,
													// opening the add form, and -1 for one with a name,
													// deleting that contact.
													AddOrDelContact(op, equid);
												} else if (which == 1) {
													// Calls back the full stored device id, type letter
													// included, through the call activity.
													Pub.getData().remoteInfo.equid = equid;
													Intent intent = new Intent(
															app.getContext(),
															call.class);
													intent.putExtra("calltype",
															call.CALL);
													startActivity(intent);
												} else if (which == 2) {

													// The row is removed from memory and every
													// call_record row with the same stime string is
													// deleted, then the view is redrawn from listitems.
													listitems.remove(position-1);
													Pub.getData().sqler.sqlexe("delete from call_record where stime='"+stime.replace("'", "''")+"'");
													listview.refdata();
												}

											}
										});

							}
						}
					}
				});

			} else {
				// Later visits reuse the list view and only refill listitems before redrawing.
				setdata(index);
				listview.refdata();
			}
			if (listview.getCount() > 0) {
				listview.setSelection(0);
			}

			// Page 0 brings back the keypad and lets refSubHead size the list around it; page 1
			// hides keypad and subheader and stretches the list down to the bottom menu.
			if (index == 0) {
				setKeyboard();
				refSubHead(null);
			} else if (index == 1) {
				subhead.setVisibility(View.GONE);

				keyboard.setVisibility(View.GONE);
				rlparams = (RelativeLayout.LayoutParams) listview
						.getLayoutParams();

				rlparams.topMargin = bodytop;
				rlparams.height = app.getUI().screenHeight - bodytop
						- bottomheight;
				listview.setLayoutParams(rlparams);
			}
		}
	}

	
	
	/**
	 * Builds the contact page on first use with a height that leaves room only for title and
	 * bottom menu, since no keypad is shown there.
	 */
	public void contactsLoad() {
		if (listcontacts == null) {
			ListItem1[] items = setContactsData();

			listcontacts = getLayoutInflater().inflate(R.layout.list_contact,
					null);

			rlparams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, app.getUI().screenHeight
							- bodytop - bottomheight);
			rlparams.topMargin = bodytop;
			listcontacts.setLayoutParams(rlparams);

			listcontacts.setBackgroundColor(0xffffffff);

			initViews(listcontacts, this, items);
			rview.addView(listcontacts);

		} else {
			listcontacts.setVisibility(View.VISIBLE);
		}

	}

	public ListItem1[] setContactsData() {
		
		// Reads name and device of every contact in the current area, ordered by name; title holds
		// the name and str1 the device id.
		Pub.getData().sqler.open("contacts", 1);
		Pub.getData().sqler.rsqlr("select name,equid from contacts where areaid="+Pub.getData().sysInfo.areaid+" order by name COLLATE LOCALIZED");
		ListItem1[] items = new ListItem1[Pub.getData().sqler.cursor
		                                  				.getCount()];
		int p = 0;
		while (Pub.getData().sqler.cursor.moveToNext()) {
			items[p] = new ListItem1();
			items[p].title = Pub.getData().sqler.cursor.getString(0);
			items[p].str1 = Pub.getData().sqler.cursor.getString(1);

			p++;
		}


		// With no contacts a single placeholder row with an empty device id is returned; the
		// contact click handler skips rows whose device id is empty.
		if (p == 0) {
			items = new ListItem1[] { new ListItem1() };
			items[0].title = "暂无联系人";
			items[0].str1 = "";
		}

		return items;
	}
	

	public SortAdapter adapter;
	public PinyinComparator pinyinComparator;

	
	/**
	 * Wires the letter sidebar, row click menu, add button and search box of the inflated contact
	 * layout, then fills the sorted adapter from data.
	 */
	private void initViews(View content,Context context,ListItem1[] data) {
		
		
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		SideBar sideBar = (SideBar) content.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) content.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first row of the touched letter; a letter with no rows gives -1 and
				// the list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						sortListView.setSelection(position);
					}

			}
		});

		sortListView = (ListView) content.findViewById(R.id.country_lvcountry);

		sortListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				String[] options = tools.International(new String[]{"编辑联系人","回拨","删除"});

				
				// Read through the adapter rather than SourceDateList so the position still
				// matches after filterData has narrowed the list.
				final String equid = ((SortModel) adapter.getItem(position))
						.getEquid();
				app.log(equid);
				
				if (!equid.equals("")) {

					
					final String name=((SortModel) adapter.getItem(position))
							.getName();
					
					menu.select(callto.this,tools.International("操作"), options, null,
							new DialogItemSelected() {

								@Override
								public void onItemClick(DialogInterface dialog,
										int which) {

									if (which == 0) {
										
										// Editing reuses the add form with op 1: the device field
										// is locked to this equid and the insert or replace
										// overwrites the stored name.
										AddOrDelContact(1, equid);
										
										

									} else if (which == 1) {

										Pub.getData().remoteInfo.equid = equid;

										Intent intent = new Intent(
												app.getContext(), call.class);
										intent.putExtra("calltype", call.CALL);
										startActivity(intent);
									} else if (which == 2) {

										// Deletes every contact in the current area with this
										// device id and reloads both lists.
										AddOrDelContact(-1, equid);

									}

								}
							});
				}

			}
		});

		// The list is sorted by pinyinComparator before the adapter sees it so the sidebar section
		// lookups work on sorted data.
		SourceDateList = filledData(data);

		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortAdapter(context, SourceDateList);
		sortListView.setAdapter(adapter);

		TextView textview1 = (TextView) content.findViewById(R.id.textview1);
		textview1.setText(tools.International("所有联系人"));
		
		ImageView img = (ImageView) content.findViewById(R.id.imageview1);
		img.setClickable(true);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// op 0 with an empty device id opens the add form with both fields editable.
				AddOrDelContact(0, "");
			}
		});

		ClearEditText mClearEditText = (ClearEditText) content
				.findViewById(R.id.filter_edit);
		mClearEditText.setHint(tools.International("搜索联系人"));

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke refilters from the full contact list.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	
	/**
	 * Turns contact rows into SortModel entries whose sort letter is the uppercased first
	 * character of the name's pinyin, or "#" when that character is not A to Z or the pinyin is
	 * empty; a pinyin of "zhang" gives "Z", one of "1abc" gives "#".
	 */
	private List<SortModel> filledData(ListItem1[] date) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < date.length; i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i].title);
			sortModel.setEquid(date[i].str1);

			String pinyin = characterParser.getSelling(date[i].title);
			String sortString = "#";
			
			if (pinyin.length() > 0) {
			sortString = pinyin.substring(0, 1).toUpperCase();
			}

			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * An empty filter shows the full list again; otherwise a contact is kept when its name
	 * contains the text or its pinyin starts with it, both compared case-sensitively, and the
	 * result is re-sorted before the adapter is updated.
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// Here the filter result is SourceDateList itself, so the sort below reorders the full
			// list in place.
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}
	
	

	/**
	 * Refills listitems with at most the 20 newest call records of the current area, joined with
	 * contacts to get a display name; other index values only clear the list.
	 */
	void setdata(int index) {

		if (listitems == null) {
			listitems = new ArrayList<ListItem1>();
		}
		listitems.clear();
		if (index == 0 || index == 1) {
			// The keypad filter applies on page 0 only; page 1 always lists the newest records
			// unfiltered.
			if (!condition.equals("") && index!=1) {
				Pub.getData().sqler.rsqlr("select a.stime,a.ctype,a.isjieting,a.equid,"
						+ "a.time2,b.name from call_record a "
						+ "left join contacts b on a.areaid=b.areaid and a.equid=b.equid "
						+ "where a.areaid="+Pub.getData().sysInfo.areaid+" and a.equid like '%"
						+ condition.replace("'", "''") + "%' order by a.stime desc limit 0,20");
			} else {
				Pub.getData().sqler.rsqlr("select a.stime,a.ctype,a.isjieting,a.equid,"
						+ "a.time2,b.name from call_record a "
						+ "left join contacts b on a.areaid=b.areaid and a.equid=b.equid "
						+ "where a.areaid="+Pub.getData().sysInfo.areaid+" order by a.stime desc limit 0,20 ");
			}

			// str1 carries the date only on the first record of each date, which getView1 and
			// ListView3 use to draw one date header per group, while str6 always holds the date.
			String lastdate = "";
			while (Pub.getData().sqler.cursor.moveToNext()) {
				String name="";
				// Column 5 is the joined contact name, which is null when no contact matches, so
				// it falls back to "".
				if(Pub.getData().sqler.cursor.getColumnCount()>5){
					 name = Pub.getData().sqler.cursor.getString(5);
					if(name==null){
						name="";
					}
				}

				ListItem1 item = new ListItem1();
				item.str1 = "";
				item.str2 = "";
				item.str3 = "";
				// str4 keeps the raw stored device id with its type letter, and str5 the exact
				// stime used as the delete key.
				item.str4 = Pub.getData().sqler.cursor.getString(3);
				item.str5 = Pub.getData().sqler.cursor.getString(0);
				
				
				item.str6 = RecordType.getDateByTime(Pub.getData().sqler.cursor.getString(0));
				

				if (!item.str6.equals(lastdate)) {
					item.str1 = item.str6;
					lastdate = item.str6;

				}
				item.int1 = 0;
				// Without a contact name the title is an arrow plus the device name; with one,
				// int1 becomes -1, the title shows the contact name and str2 starts with the
				// device name on its own line.
				if (name.equals("")) {
					// The arrow direction depends only on whether the ctype column equals 1.
					if (Pub.getData().sqler.cursor.getInt(1) == 1) {
						item.title = "←"
								+ tools.equid2equname(Pub.getData().sqler.cursor
										.getString(3));
					} else {
						item.title = "→"
								+ tools.equid2equname(Pub.getData().sqler.cursor
										.getString(3));
					}

				} else {
					item.int1 = -1;
					if (Pub.getData().sqler.cursor.getInt(1) == 1) {
						item.title = "←" + name;
						item.str2 = tools.equid2equname(Pub.getData().sqler.cursor
								.getString(3)) + "\n";
					} else {
						
						item.title = "→" + name;

						item.str2 = tools.equid2equname(Pub.getData().sqler.cursor
								.getString(3)) + "\n";
					}
				}

				// Appends the part of stime after its first space, so stime has to contain a space
				// or the index 1 lookup fails.
				item.str2 += tools.International("呼叫时间：")
						+ Pub.getData().sqler.cursor.getString(0)
								.split(" ")[1];
				// An isjieting value of 0 marks the call as unanswered; otherwise time2 is shown
				// as a duration.
				if (Pub.getData().sqler.cursor.getInt(2) == 0) {
					item.str3 = tools.International("未接听");
				} else {
					// time2 is split into seconds, minutes and hours, with hours shown only from
					// 3600 up: 3725 gives "1:02:05", while 59 gives "00:59".
					int ll = Pub.getData().sqler.cursor.getInt(4);
					if (ll >= 3600) {
						int hh = (ll - ll % 3600) / 3600;
						item.str3 = hh + ":";
						ll = ll % 3600;
					}
					String tempStr = (ll - ll % 60) / 60 + "";
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}
					item.str3 += tempStr + ":";
					tempStr = (ll % 60) + "";
					if (tempStr.length() < 2) {
						tempStr = "0" + tempStr;
					}
					item.str3 += tempStr;
					item.str3 = tools.International("通话时长：") + item.str3;

				}
				listitems.add(item);
			}

		}
	}

	/**
	 * Builds the keypad once as five weighted rows of three cells with ids 90001 to 90015, which
	 * onKeyboardClick decodes; later calls only show it again.
	 */
	void setKeyboard() {

		if (keyboard == null) {
			keyboard = AddView.getInstance().AddLinearLayoutInRelative(this,
					(RelativeLayout) rview, RelativeLayout.ALIGN_PARENT_BOTTOM,
					LayoutParams.MATCH_PARENT, keyboardheight, 0, bottomheight);

			keyboard.setBackgroundColor(0xffdddddd);

			LinearLayout ll = new LinearLayout(this);
			for (int i = 1; i <= 15; i++) {

				// A new row starts at i = 1, 4, 7, 10 and 13; the last row gets a white background
				// and a small top margin.
				if (i % 3 == 1) {
					ll = new LinearLayout(this);
					llparams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 0);

					if (i == 13) {
						ll.setBackgroundColor(0xffffffff);
						llparams.setMargins(0, dp10 / 10, 0, 0);
					}
					llparams.weight = 1;
					ll.setLayoutParams(llparams);
					keyboard.addView(ll);
				}
				if (i <= 12) {

					final Button btn = new Button(this);
					btn.setBackgroundResource(R.drawable.btn_style_keyboard);
					btn.setTextColor(app.getUI().textcolor);
					btn.setTextSize(app.getUI().textsize_big);
					// Cells 1 to 9 show their digit, 10 and 12 are the two type keys, highlighted
					// when keyboard_equtype already matches, and 11 is the zero key.
					if (i < 10) {
						btn.setText(i + "");
					} else if (i == 10) {
						btn.setText(tools.International("室内机"));
						if(Pub.getData().remoteInfo.keyboard_equtype.equals("S")){
							btn.setBackgroundColor(0xff1ab8ec);
							btn.setTextColor(0xffffffff);
						}
						
					} else if (i == 11) {
						btn.setText("0");
					} else if (i == 12) {
						btn.setText(tools.International("中心机"));
						if(Pub.getData().remoteInfo.keyboard_equtype.equals("Z")){
							btn.setBackgroundColor(0xff1ab8ec);
							btn.setTextColor(0xffffffff);
						}
					}
					btn.setId(90000 + i);
					btn.setGravity(Gravity.CENTER);
					llparams = new LinearLayout.LayoutParams(0,
							LayoutParams.MATCH_PARENT);
					llparams.setMargins(0, dp10/10, dp10/10, 0);
					llparams.weight = 1;
					btn.setLayoutParams(llparams);

					ll.addView(btn);

					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							onKeyboardClick(v);
						}
					});

				} else {

					// Cells 13 to 15 are image containers: 13 is the menu key, 14 the call key
					// taking double width, and 15 the delete key.
					LinearLayout lll = new LinearLayout(this);
					lll.setGravity(Gravity.CENTER);
					lll.setId(90000 + i);
					ll.addView(lll);


					ImageView img = new ImageView(this);
					int padding = dp10 / 2;

					if (i == 13) {
						llparams = new LinearLayout.LayoutParams(0,
								LayoutParams.MATCH_PARENT);
						llparams.setMargins(padding, padding, padding, padding);
						llparams.weight = 1;
						lll.setLayoutParams(llparams);
						img.setImageResource(R.drawable.call_menu);

						lll.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// The pressed look is set on ACTION_DOWN and the key action runs
								// on ACTION_UP; returning false leaves the event to the view, so a
								// long press on cell 15 is still detected.
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									LinearLayout lll = (LinearLayout) v;
									lll.setBackgroundColor(0xff1ab8ec);
									((ImageView) (lll.getChildAt(0)))
											.setImageResource(R.drawable.call_menu_on);

								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									LinearLayout lll = (LinearLayout) v;
									lll.setBackgroundColor(0xffffffff);
									((ImageView) (lll.getChildAt(0)))
											.setImageResource(R.drawable.call_menu);
									onKeyboardClick(v);
								}
								return false;
							}
						});
					} else if (i == 14) {
						llparams = new LinearLayout.LayoutParams(0,
								LayoutParams.MATCH_PARENT);
						llparams.setMargins(0, padding, 0, padding);
						llparams.weight = 2;
						lll.setLayoutParams(llparams);
						img.setImageResource(R.drawable.call_call_on);
						lll.setBackgroundColor(0xff1ab8ec);
						lll.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								onKeyboardClick(v);
							}

						});

					} else if (i == 15) {

						llparams = new LinearLayout.LayoutParams(0,
								LayoutParams.MATCH_PARENT);
						llparams.setMargins(padding, padding, padding, padding);
						llparams.weight = 1;
						lll.setLayoutParams(llparams);
						img.setImageResource(R.drawable.call_del);

						lll.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									LinearLayout lll = (LinearLayout) v;
									lll.setBackgroundColor(0xff1ab8ec);
									((ImageView) (lll.getChildAt(0)))
											.setImageResource(R.drawable.call_del_on);

								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									LinearLayout lll = (LinearLayout) v;
									lll.setBackgroundColor(0xffffffff);
									((ImageView) (lll.getChildAt(0)))
											.setImageResource(R.drawable.call_del);
									onKeyboardClick(v);
								}
								return false;
							}
						});

						lll.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Long press on the delete key clears the whole typed number and
								// hides the subheader.
								Pub.getData().remoteInfo.keyboard_equid = "";
								refSubHead("");
								return false;
							}
						});
					}
					lll.addView(img);
					lll.setClickable(true);
					lll.setLongClickable(true);

				}

			}

			// Clicking the type S key once after building selects that type, formats the subheader
			// and refilters the list; this relies on listview already existing, which setPage
			// ensures.
			Button btn = (Button) findViewById(90010);
			if (btn != null) {
				btn.performClick();
			}

		} else {
			keyboard.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Inflates a fresh row for every call, ignoring convertView, and fills it from listitems at
	 * the given position.
	 */
	private View getView1(int position, View convertView, ViewGroup parent) {
			View rowView = this.getLayoutInflater().inflate(
					R.layout.list_call_record, null);
			rowView.setTag(position);
			ListItem1 _listitem = listitems.get(position);

			TextView textView = (TextView) rowView.findViewById(R.id.title);
			textView.setText(_listitem.title);

			TextView textView1 = (TextView) rowView.findViewById(R.id.str1);
			textView1.setText(_listitem.str6);
			// Rows that do not start a date group keep their date text invisible, so it still
			// takes space, and show the split4 divider instead.
			if (_listitem.str1.equals("")) {
				textView1.setVisibility(View.INVISIBLE);
				((ImageView) rowView.findViewById(R.id.img))
						.setImageResource(R.drawable.split4);
			}
			TextView textView2 = (TextView) rowView.findViewById(R.id.str2);
			textView2.setText(_listitem.str2);

			TextView textView3 = (TextView) rowView.findViewById(R.id.str3);
			textView3.setText(_listitem.str3);            


			
			return rowView;

	}


	/**
	 * Record list that floats a date label over the top row: when that row is not the first of its
	 * date group, its hidden date text is shown with the split3 divider until another row reaches
	 * the top.
	 */
	class ListView3 extends ListView2 {
		/**
		 * Starts at -2 so the first onScroll with a valid row always counts as a change.
		 */
		int lastpos = -2;
		/**
		 * The row view whose date text is currently forced visible, or null when none is.
		 */
		View showv;

		public ListView3(Context context, int resource, List<ListItem1> datas,
				View head, boolean bottomref) {
			super(context, resource, datas, head, bottomref);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			// Once scrolling stops at the very top, any forced date label is reset.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& (getFirstVisiblePosition() == 0)) {
				if (showv != null) {
					((TextView) showv.findViewById(R.id.str1))
							.setVisibility(View.INVISIBLE);
					((ImageView) showv.findViewById(R.id.img))
							.setImageResource(R.drawable.split4);
					showv = null;
				}
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			int index = 0;
			// Child 0 maps to listitems index firstVisibleItem - 1 because of the one-row offset;
			// when more than half of it has scrolled away the next child is used, so with a height
			// of 100 and a top of -60 the second child is taken.
			int pos = firstVisibleItem - 1;
			View v = getChildAt(index);
			if (v == null || v.getHeight() <= 0) {
				return;
			}

			if (-v.getTop() > v.getHeight() / 2) {
				pos++;
				index = 1;
				v = getChildAt(index);
			}

			// Only a change of top row resets the old label and may show a new one.
			if (pos != lastpos) {
				if (showv != null) {
					((TextView) showv.findViewById(R.id.str1))
							.setVisibility(View.INVISIBLE);
					((ImageView) showv.findViewById(R.id.img))
							.setImageResource(R.drawable.split4);
					showv = null;
				}
				if (callto.this.listitems.get(pos).str1.equals("")) {
					((TextView) v.findViewById(R.id.str1))
							.setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.img))
							.setImageResource(R.drawable.split3);
					showv = v;
				}
				lastpos = pos;
			}

		}

	}

	@Override
	public void onClick(View v) {
		// The header's left button closes the screen with a slide-out animation.
		if (v.getId() == R.id.headleft) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);
		}
	}

	
	
	
	/**
	 * op 0 opens an add form, op 1 the same form for an existing device id with that field locked,
	 * and op -1 deletes the contact; after any write the call records are reloaded for page 1 and
	 * the contact list when it exists.
	 */
	void AddOrDelContact(int op, String equid) {
		if (op == 0||op == 1) {

			BaseForm form = new BaseForm(this);
			BaseForm.Attr attr = form.getAttr();

			attr.num = 2;
			attr.names = tools.International(new String[]{"姓名","设备号"});
			attr.hits = tools.International(new String[] { "联系人姓名","格式：S00010203045"});
			// Initial values of the name and device fields: an empty name and the passed equid.
			attr.values = tools.International(new String[] { "", equid });
			form.setAttr(attr);

			EditText et = form.getEditTextByIndex(1);
			if (!equid.equals("")) {
				et.setEnabled(false);
			}
			
			EditText et0 = form.getEditTextByIndex(0);
			et0.requestFocus();
			
			
			menu.MsgBox(this,tools.International("添加联系人"), form, new DialogCloseing() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the dialog button reported as 1 saves.
					if (which == 1) {

						EditText et = form.getEditTextByIndex(0);
						String name = et.getText().toString();

						String equid = form.getEditTextByIndex(1).getText()
								.toString();

						// A save needs a non-empty name and a 12-character device id starting with
						// "S", such as "S00010203045"; anything else closes without writing.
						if (!"".equals(name) && equid.length() == 12
								&& equid.substring(0, 1).equals("S")) {
							// quotes are doubled so the typed values stay inside the SQL literals
							Pub.getData().sqler
									.sqlexe("insert or replace  into contacts(areaid,equid,name,phone)"
											+ "values("+Pub.getData().sysInfo.areaid+",'"
											+ equid.replace("'", "''")
											+ "','"
											+ name.replace("'", "''")
											+ "','"
											+ "')");
							
							// The record rows are reloaded because their titles come from the
							// contact join.
							setdata(1);
							
							listview.refdata();
							
							
							
							if (listcontacts !=null) {
								ListItem1[] items = setContactsData();
								SourceDateList = filledData(items);
								Collections.sort(SourceDateList, pinyinComparator);
								adapter.updateListView(SourceDateList);
								
							}
							
						}
					}

				}
			});

		} else if (op == -1) {
			// The delete matches both area and device id, so a contact with the same device id in
			// another area stays.
			Pub.getData().sqler
					.sqlexe("delete from contacts where areaid="+Pub.getData().sysInfo.areaid+" and equid='"
							+ equid.replace("'", "''") + "'");

			
			setdata(1);
			listview.refdata();
			
			
			if (listcontacts !=null) {
				ListItem1[] items = setContactsData();
				SourceDateList = filledData(items);
				Collections.sort(SourceDateList, pinyinComparator);
				adapter.updateListView(SourceDateList);
				
			}
			
			

		}
	}


	/**
	 * A null argument keeps the current text; visibility and list layout follow keyboard_equid,
	 * shrinking the list by the subheader height whenever digits are present.
	 */
	public void refSubHead(String txt) {
		if (subhead != null) {
			if (txt != null) {
				subhead.setText(txt);
			}

			if (Pub.getData().remoteInfo.keyboard_equid.equals("")) {
				subhead.setVisibility(View.GONE);
				rlparams = (RelativeLayout.LayoutParams) listview
						.getLayoutParams();

				rlparams.topMargin = bodytop;
				rlparams.height = app.getUI().screenHeight - bodytop
						- bottomheight - keyboardheight;
				listview.setLayoutParams(rlparams);

			} else {
				subhead.setVisibility(View.VISIBLE);
				rlparams = (RelativeLayout.LayoutParams) listview
						.getLayoutParams();

				rlparams.topMargin = bodytop + subheahHeight;
				rlparams.height = app.getUI().screenHeight - bodytop
						- bottomheight - keyboardheight - subheahHeight;
				listview.setLayoutParams(rlparams);

			}
		}

	}

	/**
	 * Switches the keypad type and swaps the highlight between keys 90010 and 90012; type 0 keeps
	 * the typed digits, any other value selects Z and resets the number to "0000". The keypad must
	 * already be built.
	 */
	public void setType(int type) {
		if (type == 0) {
			Pub.getData().remoteInfo.keyboard_equtype = "S";
			Button btn = (Button) findViewById(90012);
			btn.setBackgroundColor(0xffffffff);
			btn.setTextColor(app.getUI().textcolor);

			btn = (Button) findViewById(90010);
			btn.setBackgroundColor(0xff1ab8ec);
			btn.setTextColor(0xffffffff);
		} else {
			Pub.getData().remoteInfo.keyboard_equtype = "Z";
			Pub.getData().remoteInfo.keyboard_equid = "0000";
			Button btn = (Button) findViewById(90010);
			btn.setBackgroundColor(0xffffffff);
			btn.setTextColor(app.getUI().textcolor);

			btn = (Button) findViewById(90012);
			btn.setBackgroundColor(0xff1ab8ec);
			btn.setTextColor(0xffffffff);

		}
	}

	/**
	 * Applies one key press to keyboard_equid, then shows the number in the subheader, split into
	 * building, unit, room and sub-number for type S, and for type S refilters page 0 by it.
	 */
	public void onKeyboardClick(View view) {
		boolean ismenu = false;
		if (view.getId() < 90010) {
			// Keys 90001 to 90009 append their own digit, so key 90007 appends "7".
			Pub.getData().remoteInfo.keyboard_equid += (view.getId() - 90000);
		} else if (view.getId() == 90010) {
			setType(0);

		} else if (view.getId() == 90011) {
			Pub.getData().remoteInfo.keyboard_equid += "0";
		} else if (view.getId() == 90012) {
			setType(1);
		} else if (view.getId() == 90013) {
			ismenu = true;
			// The menu key on an S number of up to four digits left-pads it to four as a building
			// number, for example "1" becomes "0001" shown as Building 1, and returns before the
			// list is refiltered.
			if (Pub.getData().remoteInfo.keyboard_equtype.equals("S")
					&& Pub.getData().remoteInfo.keyboard_equid.length() <= 4) {
				while (Pub.getData().remoteInfo.keyboard_equid	.length() < 4) {
					Pub.getData().remoteInfo.keyboard_equid = "0"
							+ Pub.getData().remoteInfo.keyboard_equid;
				}
				if (Pub.getData().sysInfo.langue.equals("1")) {
					refSubHead(Integer.parseInt(
							Pub.getData().remoteInfo.keyboard_equid, 10) + "栋");
				} else {
					refSubHead("Building "
							+ Integer.parseInt(
									Pub.getData().remoteInfo.keyboard_equid, 10));
				}
				return;
			}

		} else if (view.getId() == 90014) {
			call();
		} else if (view.getId() == 90015) {
			if (Pub.getData().remoteInfo.keyboard_equid.length() > 0) {
				Pub.getData().remoteInfo.keyboard_equid = Pub.getData().remoteInfo.keyboard_equid
						.substring(0, Pub.getData().remoteInfo.keyboard_equid.length() - 1);
			}

		}

		// S numbers are read as four digits of building, two of unit, four of room and one of
		// sub-number.
		if (Pub.getData().remoteInfo.keyboard_equtype.equals("S")) {

			if (Pub.getData().remoteInfo.keyboard_equid.length() <= 4) {

				refSubHead(Pub.getData().remoteInfo.keyboard_equid);

			} else if (Pub.getData().remoteInfo.keyboard_equid.length() <= 6) {
				String build = Pub.getData().remoteInfo.keyboard_equid.substring(	0, 4);
				String unit = Pub.getData().remoteInfo.keyboard_equid.substring(4);

				if (ismenu) {
					while (unit.length() < 2) {
						unit = "0" + unit;
					}
					Pub.getData().remoteInfo.keyboard_equid = build + unit;

					if (Pub.getData().sysInfo.langue.equals("1")) {
						refSubHead(Integer.parseInt(build, 10) + "栋"
								+ Integer.parseInt(unit, 10) + "单元");
					} else {
						refSubHead(" Unit " + Integer.parseInt(unit, 10)
								+ ", Building " + Integer.parseInt(build, 10));
					}

				} else {
					if (Pub.getData().sysInfo.langue.equals("1")) {
						refSubHead(Integer.parseInt(build, 10) + "栋" + unit);
					} else {
						refSubHead(" Unit " + Integer.parseInt(unit, 10)
								+ ", Building " + Integer.parseInt(build, 10));
					}
				}

			} else if (Pub.getData().remoteInfo.keyboard_equid.length() <= 10) {
				String build = Pub.getData().remoteInfo.keyboard_equid.substring(0, 4);
				String unit = Pub.getData().remoteInfo.keyboard_equid.substring(4, 6);
				String room = Pub.getData().remoteInfo.keyboard_equid.substring(6);

				if (ismenu) {
					while (room.length() < 4) {
						room = "0" + room;
					}
					Pub.getData().remoteInfo.keyboard_equid = build + unit + room;

					if (Pub.getData().sysInfo.langue.equals("1")) {
						refSubHead(Integer.parseInt(build, 10) + "栋"
								+ Integer.parseInt(unit, 10) + "单元"
								+ Integer.parseInt(room, 10) + "室");
					} else {
						refSubHead(" Room " + Integer.parseInt(room, 10)
								+ ", Unit " + Integer.parseInt(unit, 10)
								+ ", Building " + Integer.parseInt(build, 10));
					}

				} else {
					if (Pub.getData().sysInfo.langue.equals("1")) {
						refSubHead(Integer.parseInt(build, 10) + "栋"
								+ Integer.parseInt(unit, 10) + "单元" + room);
					} else {
						refSubHead(" Room " + Integer.parseInt(room, 10)
								+ ", Unit " + Integer.parseInt(unit, 10)
								+ ", Building " + Integer.parseInt(build, 10));
					}
				}

			} else {
				// Beyond ten digits only the last typed character is kept as sub-number, so the
				// number never exceeds eleven characters and each further digit replaces the
				// eleventh.
				String build = Pub.getData().remoteInfo.keyboard_equid.substring(0, 4);
				String unit = Pub.getData().remoteInfo.keyboard_equid.substring(4, 6);
				String room = Pub.getData().remoteInfo.keyboard_equid.substring(6, 10);
				String subequid = Pub.getData().remoteInfo.keyboard_equid.substring(10);

				if (subequid.length() > 1) {
					subequid = subequid.substring(subequid.length() - 1);
				}
				Pub.getData().remoteInfo.keyboard_equid = build + unit + room + subequid;

				if (Pub.getData().sysInfo.langue.equals("1")) {
					refSubHead(Integer.parseInt(build, 10) + "栋"
							+ Integer.parseInt(unit, 10) + "单元"
							+ Integer.parseInt(room, 10) + "室"
							+ Integer.parseInt(subequid, 10) + "号");
				} else {
					refSubHead("No. " + Integer.parseInt(subequid, 10)
							+ ", Room " + Integer.parseInt(room, 10) + ", Unit "
							+ Integer.parseInt(unit, 10) + ", Building "
							+ Integer.parseInt(build, 10));
				}

			}

		} else {
			// Non-S types show the raw digits and leave the list filter unchanged.
			refSubHead(Pub.getData().remoteInfo.keyboard_equid);
		}
		if (Pub.getData().remoteInfo.keyboard_equtype.equals("S")) {
			// Only S numbers become the LIKE filter for the page 0 record list.
			condition = Pub.getData().remoteInfo.keyboard_equid;
			setdata(0);
			listview.refdata();

		}
	}

	
	
	
	
	public void call() {
		// some keypad codes switch debug settings instead of placing a call
		if (Pub.getData().remoteInfo.keyboard_equid.equals("20142014")) {
			Pub.getData().sysInfo.isTiaoshi = 3;
			app.alert("进入调试");
			return;
		} else if (Pub.getData().remoteInfo.keyboard_equid.equals("123456")) {
			Pub.getData().sysInfo.tiaoshi_bujie = 1;
			return;
		} else if (Pub.getData().remoteInfo.keyboard_equid.equals("123455")) {
			Pub.getData().sysInfo.tiaoshi_bujie = 0;
			return;
		} else if (Pub.getData().remoteInfo.keyboard_equid.equals("19900000000")) {
			toPage(this, wc_2.class);
			return;
		} else if (Pub.getData().sysInfo.isTiaoshi == 3
				&& Pub.getData().remoteInfo.keyboard_equid.equals("20141")) {
			return;
		}

		// Each type has its own accepted lengths: M takes 7 or 11 digits, padding 6 or 10 with a
		// trailing "0"; W and Z take 4; S takes 11, padding 10 with "0". Any other length only
		// shows a message.
		boolean iscontinue = false;

		if (Pub.getData().remoteInfo.keyboard_equtype == "M") {
			if ((Pub.getData().remoteInfo.keyboard_equid.length() == 6) | (Pub.getData().remoteInfo.keyboard_equid.length() == 10)) {
				Pub.getData().remoteInfo.keyboard_equid += "0";
				iscontinue = true;
			} else if ((Pub.getData().remoteInfo.keyboard_equid.length() == 7) | (Pub.getData().remoteInfo.keyboard_equid.length() == 11)) {
				iscontinue = true;
			} else {

				if (Pub.getData().sysInfo.langue.equals("1")) {
					app.alert("请输入7位或11位设备号！");
				} else {
					app.alert("Request a 7-digit or 11-digit address");
				}
			}
		} else if (Pub.getData().remoteInfo.keyboard_equtype == "W") {
			if (Pub.getData().remoteInfo.keyboard_equid.length() == 4) {
				iscontinue = true;
			} else {
				if (Pub.getData().sysInfo.langue.equals("1")) {
					app.alert("请输入4位设备号！");

				} else {
					app.alert("Request a 4-digit address");

				}

			}
		} else if (Pub.getData().remoteInfo.keyboard_equtype == "S") {

			if (Pub.getData().remoteInfo.keyboard_equid.length() == 10) {
				Pub.getData().remoteInfo.keyboard_equid += "0";
				iscontinue = true;
			} else if (Pub.getData().remoteInfo.keyboard_equid.length() == 11) {
				iscontinue = true;
			} else {
				if (Pub.getData().sysInfo.langue.equals("1")) {
					app.alert("请输入11位设备号！");

				} else {
					app.alert("Request a 11-digit address");

				}
			}
		} else if (Pub.getData().remoteInfo.keyboard_equtype == "Z") {

			if (Pub.getData().remoteInfo.keyboard_equid.length() == 4) {
				iscontinue = true;
			} else {

				if (Pub.getData().sysInfo.langue.equals("1")) {
					app.alert("请输入4位设备号！");

				} else {
					app.alert("Request a 4-digit address");
				}
			}
		}
		if (iscontinue) {
			refSubHead(Pub.getData().remoteInfo.keyboard_equid);
			// The stored address is the type letter plus the digits, except that a 7-digit M
			// number gets "M" and an 11-digit one "H"; a 10-digit S entry "0001050003" thus
			// becomes "S00010500030".
			if (Pub.getData().remoteInfo.keyboard_equtype.equals("M")) {
				if (Pub.getData().remoteInfo.keyboard_equid.length() == 7) {
					Pub.getData().remoteInfo.equid = "M"+ Pub.getData().remoteInfo.keyboard_equid;
				} else {
					Pub.getData().remoteInfo.equid = "H" + Pub.getData().remoteInfo.keyboard_equid;
				}
			} else {
				Pub.getData().remoteInfo.equid = Pub.getData().remoteInfo.keyboard_equtype + Pub.getData().remoteInfo.keyboard_equid;
			}

			// Placing the call is left to the call activity, which reads remoteInfo.equid.
			Intent intent = new Intent(app.getContext(), call.class);
			intent.putExtra("calltype", call.CALL);
			startActivity(intent);
		}

	}


}
