/*
 * Shows a looping carousel of advertisement images in a ViewPager, with a row of page dots on a
 * curved backdrop below it. setAdv turns a list of names into pages and wraps them with a copy of
 * the last image before the first and a copy of the first after the last, so real pages sit at
 * positions 1 to pagenum. The page listener moves the dot highlight and, on a copy page, posts a
 * message through main.sendmsg2, while Loop and Next advance the pager on a timer. Tapping an
 * image asks the server where it links, then opens that target or an image viewer.
 */
package wc.myView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.activity.img;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.main;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class MyAdv extends RelativeLayout {


    Context context;
    private LinearLayout.LayoutParams llparams;
    private RelativeLayout.LayoutParams rlparams;
    public BaseViewPager viewpager;
    LinearLayout pagepl;
    /**
     * Backdrop that holds the dot row pagepl; setRadian reshapes it and setPagepl0Visible fades
     * it.
     */
    RelativeLayout pagepl0;

    private ArrayList<View> pageslist;
    final boolean ILOOP = true;
    /**
     * Pager position of the current real page, from 1 to pagenum; its dot is child pageindex - 1
     * of pagepl.
     */
    private int pageindex = 0;                                // 记录当前选中位置
    private int pagenum = 4;                                // 页面数量

    String[] advnames = new String[]{"start1", "start2", "start3", "start4"};
    String advnamesFromServer;
    /**
     * Time of the last auto-advance in Loop; it starts at 0, so the first Loop call passes both of
     * its time checks.
     */
    long lastlooptime;
    public int height;
    /**
     * Raw names from the server, indexed like the real pages; null while the built-in image is
     * shown.
     */
    String[] urlnames;

    public MyAdv(Context context) {
        super(context);
        this.context = context;

        height = tools.dip2px(context, 200);

        setFrame();
    }

    public void setFrame() {
        // 整体布局
        try {
            llparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    height);
            setLayoutParams(llparams);
        } catch (Exception e) {
            rlparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
            setLayoutParams(rlparams);
        }


        viewpager = new BaseViewPager(context);

        rlparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
        viewpager.setLayoutParams(rlparams);
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewpager.setCurrentItem(0);

        this.addView(viewpager);

        pagepl0 = new RelativeLayout(context);
        // The backdrop is 7/5 of the screen width with a margin of -1/5 of the width on each side,
        // so it overhangs both edges equally; these are the values setRadian gives for curY 0.
        rlparams = new RelativeLayout.LayoutParams(app.getInstance().ui.screenWidth * 7 / 5, tools.dip2px(context, 120));
        rlparams.setMargins(-app.getInstance().ui.screenWidth / 5, tools.dip2px(context, 175), -app.getInstance().ui.screenWidth / 5, tools.dip2px(context, -95));
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pagepl0.setLayoutParams(rlparams);
        pagepl0.setBackgroundResource(R.drawable.border_radius101);
        this.addView(pagepl0);

        pagepl = new LinearLayout(context);
        rlparams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlparams.setMargins(0, tools.dip2px(context, 10), 0, 0);
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pagepl.setLayoutParams(rlparams);
        pagepl0.addView(pagepl);

    }

    /**
     * Widens the backdrop as curY grows: k = 1.4 + 2 * curY / maxY, and each side is pulled out by
     * (k - 1) / 2 of the screen width. For curY 0 this gives 1.4 and -0.2, the same as setFrame;
     * for curY = maxY / 2, k is 2.4 and each margin is -0.7 of the width.
     */
    public void setRadian(int curY, int maxY) {
        if (pagepl0 != null) {
            float k = 1.4f + 2 * (curY) / (float) maxY;
            float k_padding = (k - 1.0f) / 2;
            rlparams = new RelativeLayout.LayoutParams((int)(app.getInstance().ui.screenWidth * k), tools.dip2px(context, 120));
            rlparams.setMargins((int)(-app.getInstance().ui.screenWidth * k_padding), tools.dip2px(context, 175), (int)(-app.getInstance().ui.screenWidth * k_padding), tools.dip2px(context, -95));
            rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pagepl0.setLayoutParams(rlparams);
        }
    }

    /**
     * Fades over one second through MyAnimation, whose show and hide change only alpha, so
     * visibility is left as it was.
     */
    public void setPagepl0Visible(int visible) {
        if (visible == View.VISIBLE) {
            MyAnimation.show(pagepl0, 1000);
        } else {
            MyAnimation.hide(pagepl0, 1000);
        }
    }

    /**
     * Reports the visibility flag, not the faded state set by setPagepl0Visible.
     */
    public boolean isPagepl0Visible() {
        return pagepl0.getVisibility() != View.GONE;
    }

    /**
     * Rebuilds the pages and dots from the given names and moves to the first real page; at least
     * one name is needed, since the pages read advnames[0] and advnames[pagenum - 1].
     */
    public void setAdv(String[] advnames) {
        this.advnames = advnames;
        this.pagenum = advnames.length;


        // 1.把要展示的多个页面添加到集合中,将最后一个页面显示在第一个页面位置，
        // 将第一个页面显示在最后一个页面位置，并在ViewPager控件的监听事件来处理
        // 页面切换
        pageslist = new ArrayList<View>();

        ImageView img;
        String imgname = "";
        // With names a, b, c (pagenum 3) the loop runs i from -1 to 3 and builds pages c, a, b, c,
        // a; with one name the two copies are skipped and only that page is made.
        for (int i = -1; i <= pagenum; i++) {
            if (i == -1 || i == pagenum) {
                if (pagenum <= 1) {
                    continue;
                } else if (i == -1) {
                    imgname = advnames[pagenum - 1];
                } else if (i == pagenum) {
                    imgname = advnames[0];
                }
            } else {
                imgname = advnames[i];
            }

            img = new ImageView(context);

            // Names containing "http" are fetched as images; any other name is looked up as a
            // drawable resource.
            if (imgname.indexOf("http") > -1) {
                app.loadImage(img, imgname, false);
            } else {
                img.setImageResource(tools.getImageIdByName(imgname));
            }

            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            llparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            img.setLayoutParams(llparams);

            img.setClickable(true);
            // Holds the index of the image shown, so the copy pages carry that of their original.
            img.setTag(R.id.tag_1, (i == -1 ? pagenum - 1 : i == pagenum ? 0 : i) + "");
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int i = Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10);
                    // urlnames holds the server's names; the built-in image has none and links nowhere.
                    if (urlnames == null) return;
                    // The click request passes the real page index and that page's raw name, which
                    // is why the tag holds the index of the image shown.
                    String url = "http://" + Pub.getData().sysInfo.server + "/interface/zhfunc.aspx?op=33&index=" + i + "&areaid=" + Pub.getData().sysInfo.areaid + "&model=" + Pub.getData().appInfo.localmodel.replace("_", "") + "&name=" + urlnames[i];
                    Pub.getData().httpRequest.getAdImageUrl(url, new HttpRequest.HttpResult() {

                        @Override
                        public void onSuccess(JSONObject root) {
                            try {
                                String url = root.getString("url");

                                // When toLink returns -1 for the server's url, the image viewer is
                                // opened instead, with the view's plain tag as its url.
                                if (tools.toLink(context, url, "推广") == -1) {
                                    String imgurl = v.getTag().toString();
                                    if (imgurl != null) {
                                        Intent intent = new Intent(context, img.class);
                                        intent.putExtra("url", imgurl);
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.none);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed() {
                            // A failed request falls back to the same image viewer.
                            String imgurl = v.getTag().toString();
                            if (imgurl != null) {
                                Intent intent = new Intent(context, img.class);
                                intent.putExtra("url", imgurl);
                                ((Activity) context).startActivity(intent);
                                ((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.none);
                            }
                        }
                    });
                }
            });

            pageslist.add(img);

            // 2.初始化ViewPager，设置适配器
            viewpager.setAdapter(new BasePagerAdapter(pageslist));

        }


        // Old dots are cleared so the row matches the new page count; the first dot starts
        // highlighted to match page 1.
        pagepl.removeAllViews();

        for (int i = 0; i < pagenum; i++) {
            ImageView img2 = new ImageView(context);
            img2.setImageResource(R.drawable.page2);
            if (i == 0) {
                img2.setImageResource(R.drawable.page2_on);
            }
            img2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            llparams = new LinearLayout.LayoutParams(tools.dip2px(context, 8), tools.dip2px(context, 8));
            img2.setLayoutParams(llparams);

            pagepl.addView(img2);
        }
        if (pagenum > 1) {
            pagepl.setVisibility(View.VISIBLE);
        } else {
            pagepl.setVisibility(View.GONE);
        }

        // Position 1 is the first real page, since position 0 holds the copy of the last one.
        pageindex = 1;
        viewpager.setCurrentItem(1);

        // A single page gets no visible dots and no auto-advance.
        if (pagenum > 1) {
            Loop(true);
        }

    }


    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // 当新的页面被选中时调用
        @Override
        public void onPageSelected(int index) {

            // 当切换到最后一个页面时，改变位置到第二个页面
            if (viewpager.getCurrentItem() == pagenum + 1) {
                // Position pagenum + 1 is the copy of the first image, so "1", the first real
                // position, is passed on; position 0, the copy of the last, passes pagenum
                // instead. Dots are not changed on copy pages.
                try {
                    main.sendmsg2(4, "1", 150);
                } catch (Exception e) {

                }

            } else if (viewpager.getCurrentItem() == 0) {
                try {
                    main.sendmsg2(4, pagenum + "", 150);
                } catch (Exception e) {
                }


            } else {
                // Clears the old dot before pageindex changes, since the dot index is pageindex -
                // 1.
                ImageView img = (ImageView) pagepl.getChildAt(pageindex - 1);
                if (img != null) {
                    img.setImageResource(R.drawable.page2);
                }

                pageindex = index;
                // A position past the last dot resets to the first real page, e.g. index 5 with
                // three dots gives pageindex 1.
                if (pageindex - 1 >= pagepl.getChildCount()) {
                    pageindex = 1;
                }

                img = (ImageView) pagepl.getChildAt(pageindex - 1);
                if (img != null) {
                    img.setImageResource(R.drawable.page2_on);
                }
            }
        }

    }

    /**
     * Requests the names through httpret when no names are cached; otherwise builds the pages from
     * the cached string at once.
     */
    public void getAdvFromServer(HttpRequest.HttpResult httpret) {
        if (advnamesFromServer == null) {
            Pub.getData().httpRequest.getAdImageNames(
                    httpret);
        } else {
            this.setAdv(advnamesFromServer);
        }
    }

    /**
     * Names are separated by "|", e.g. "a|b" gives two pages. urlnames keeps the raw names for
     * click requests, while advnames become image URLs. A null or empty value falls back to the
     * single built-in "start1", with no urlnames.
     */
    public void setAdv(String names) {

        if (names != null && !"".equals(names)) {
            String[] advnames = names.split("\\|");
            // A second split gives urlnames its own array, so rewriting advnames into URLs below
            // leaves the raw names in urlnames.
            urlnames = names.split("\\|");

            for (int i = 0; i < advnames.length; i++) {
                urlnames[i] = advnames[i];

                // Each name becomes an image URL on the configured server (op=32), with
                // underscores removed from the local model.
                advnames[i] = "http://" + Pub.getData().sysInfo.server
                        + "/interface/zhfunc.aspx?op=32&areaid="
                        + Pub.getData().sysInfo.areaid + "&model="
                        + Pub.getData().appInfo.localmodel.replace("_", "") + "&name=" + advnames[i];
            }

            this.setAdv(advnames);
        } else {
            String[] advnames = new String[]{"start1"};
            urlnames = null;
            this.setAdv(advnames);
        }

    }


    /**
     * Moves one page forward from pageindex. With pagenum 3 and pageindex 3, index 4 is the copy
     * of the first image and is shown directly; anything larger goes back to position 0. Does
     * nothing with one page.
     */
    public void Next() {
        if (pagenum > 1) {
            int index = pageindex + 1;
            if (index >= (pagenum + 1)) {
                if (index == (pagenum + 1)) {
                    viewpager.setCurrentItem(index);
                    return;
                } else {
                    index = 0;
                }
            }

            viewpager.setCurrentItem(index);
        }
    }

    /**
     * Meant to be called repeatedly, and acts only when there is more than one page. Beyond 3000
     * ms since the last advance it posts message 3 through main.sendmsg2 with a 10000 delay;
     * beyond 9000 ms it advances, except on the first call, and restarts the clock. With
     * lastlooptime at 0, the first call from setAdv only sets the clock; a call 5 s later only
     * posts the message; a call 10 s later also moves to the next page.
     */
    public void Loop(boolean isFirstTime) {

        if (pagenum > 1) {
            long now = System.currentTimeMillis();


            if (now - lastlooptime > 3000) {
                try {
                    main.sendmsg2(3, null, 10000);
                } catch (Exception ex) {
                    app.alert("err");
                }
            }

            if (now - lastlooptime > 9000) {
                if (!isFirstTime) {
                    this.Next();
                }

                lastlooptime = now;
            }

        }
    }
}
