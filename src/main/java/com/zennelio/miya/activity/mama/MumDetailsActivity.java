/*
 * Shows one post in a list header and its comments as list rows, loading comments page by page and
 * letting the user comment, reply or delete the post. The post either comes whole from the intent
 * or is fetched by id through loadDetail. showDetail then fills the header and seeds comments, and
 * loadComments fetches further pages, keyed by the last comment's id, whenever the end of the list
 * is reached. Sending or deleting calls notifyList, which sends the updated post back to the list
 * named by the type extra. loadingComments and lastComments keep page requests from overlapping or
 * running past the end.
 */
package com.zennelio.miya.activity.mama;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One post of the mother circle with its comments, where the user can comment or reply. Opened
 * with the post (extras mamaQuanDetail, position, type: mum / person / search) or with its id
 * (extra id). Changes go back to the list by the broadcast of that type.
 */
public class MumDetailsActivity extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Comments in display order, seeded from the post and grown by paging and by comments sent
     * here.
     */
    private final ArrayList<MamaQuanComment> comments = new ArrayList<MamaQuanComment>();
    private final CommentAdapter adapter = new CommentAdapter();
    private MamaQuanDetail detail;
    /**
     * Post id sent with every request; taken from the post when one was passed, otherwise from the
     * extra id.
     */
    private String diaryId;
    /**
     * The post's index in the list that opened this screen, returned unchanged by notifyList.
     */
    private int position;
    private String type;
    private String miyaid;
    /**
     * True only when the extra isDeleteDiary is the string true; it shows delete even for someone
     * else's post.
     */
    private boolean mayDelete;
    /**
     * Set while a page request runs, so scrolling does not start a second one.
     */
    private boolean loadingComments;
    /**
     * Set once a page comes back with fewer than 10 comments; no further pages are requested after
     * that.
     */
    private boolean lastComments;
    /**
     * The comment being answered, or null for a plain comment on the post.
     */
    private MamaQuanComment replyTo;
    private View headView;
    private EditText commentEdit;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mum_details_layout);
        miyaid = getMyApplication().getConfig().getUsername();
        detail = (MamaQuanDetail) getIntent().getSerializableExtra("mamaQuanDetail");
        position = getIntent().getIntExtra("position", 0);
        type = getIntent().getStringExtra("type");
        mayDelete = "true".equals(getIntent().getStringExtra("isDeleteDiary"));
        diaryId = detail != null ? String.valueOf(detail.id) : getIntent().getStringExtra("id");

        ListView listView = (ListView) findViewById(R.id.mama_d_list);
        // Inflated with the list as parent but not attached, so it gets list layout params; it is
        // added before setAdapter, as older Android versions require.
        headView = getLayoutInflater().inflate(R.layout.mum_details_headview, listView, false);
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The header counts as one item, so a totalItemCount above 1 means there is at
                // least one comment row. With the header and 10 comments there are 11 items, and a
                // first visible index of 5 with 6 visible reaches 11, which requests the next
                // page. loadComments ignores the call while it is busy or finished.
                if (detail != null && totalItemCount > 1
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadComments();
                }
            }
        });
        commentEdit = (EditText) findViewById(R.id.mamaquancomment_editText);
        send = (Button) findViewById(R.id.mama_sendcomment);
        send.setOnClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        // A passed post is shown at once and an id alone is fetched first; with neither, the
        // screen stays empty.
        if (detail != null) {
            showDetail();
            loadComments();
        } else if (!TextUtils.isEmpty(diaryId)) {
            loadDetail();
        }
    }

    private void loadDetail() {
        HttpUtil.doRequest("http://web.app.example/front/diary/listone.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("id", diaryId);
                        params.put("miyaid", miyaid);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        JSONObject jb = new JSONObject(result);
                        // A missing or JSON-null diaryObj means the post no longer exists, and the
                        // screen closes.
                        if (jb.isNull("diaryObj")) {
                            toastText("该动态已被删除");
                            back(null);
                            return false;
                        }
                        // The whole reply is read as the post and shown; comment paging starts
                        // only now that detail is set.
                        detail = new Gson().fromJson(result, MamaQuanDetail.class);
                        showDetail();
                        loadComments();
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        toastNoNet();
                    }
                }, false);
    }

    /**
     * Fills the header from detail. It may run more than once, so the photo row is cleared each
     * time and comments are seeded only while still empty.
     */
    private void showDetail() {
        ((TextView) headView.findViewById(R.id.username)).setText(detail.nickname);
        ((TextView) headView.findViewById(R.id.time)).setText(detail.publishTime);
        ((TextView) headView.findViewById(R.id.content)).setText(detail.content);
        ImageView userpic = (ImageView) headView.findViewById(R.id.userpic);
        if (!TextUtils.isEmpty(detail.userpic)) {
            getMyApplication().getImageLoader().displayImage(detail.userpic, userpic);
        }
        LinearLayout photoLayout = (LinearLayout) headView.findViewById(R.id.photoLayout);
        photoLayout.removeAllViews();
        // photos is a comma-separated list in which empty entries and the text null are skipped,
        // so "a, ,b" gives two pictures.
        if (!TextUtils.isEmpty(detail.photos) && !"null".equals(detail.photos)) {
            final ArrayList<String> urls = new ArrayList<String>();
            for (String url : detail.photos.split(",")) {
                if (url.trim().length() > 0) {
                    urls.add(url.trim());
                }
            }
            // Each thumbnail is a square a quarter of the screen width, 270 px on a 1080 px wide
            // screen.
            int size = getResources().getDisplayMetrics().widthPixels / 4;
            for (int i = 0; i < urls.size(); i++) {
                ImageView photo = new ImageView(this);
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoLayout.addView(photo, new LinearLayout.LayoutParams(size, size));
                getMyApplication().getImageLoader().displayImage(urls.get(i), photo);
                // A copy of i for the click listener, so each thumbnail opens the pager at its own
                // picture.
                final int index = i;
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImagePagerActivity.show(MumDetailsActivity.this, null, 3, urls, index);
                    }
                });
            }
        }
        // Delete is shown to the author of the post, or when the caller allowed it through
        // mayDelete.
        boolean own = TextUtils.equals(miyaid, detail.miyaid);
        findViewById(R.id.delete).setVisibility(own || mayDelete ? View.VISIBLE : View.GONE);
        // Seeding only an empty list keeps a second header fill from adding the same comments
        // twice.
        if (comments.isEmpty() && detail.comments != null) {
            comments.addAll(Arrays.asList(detail.comments));
            adapter.notifyDataSetChanged();
        }
    }

    private void loadComments() {
        if (loadingComments || lastComments) {
            return;
        }
        loadingComments = true;
        // The last comment's id is the paging cursor; the first request, with no comments yet,
        // sends none.
        final String lastId = comments.isEmpty() ? null
                : String.valueOf(comments.get(comments.size() - 1).id);
        HttpUtil.doRequest("http://service.example/front/diary/morecomments.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", miyaid);
                        params.put("id", diaryId);
                        if (lastId != null) {
                            params.put("lastId", lastId);
                        }
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        loadingComments = false;
                        List<MamaQuanComment> list = new Gson().fromJson(result,
                                new TypeToken<List<MamaQuanComment>>() {
                                }.getType());
                        // A short page, or none at all, ends paging: 7 comments back sets
                        // lastComments, while 10 leaves paging open for the next scroll.
                        if (list == null || list.size() < 10) {
                            lastComments = true;
                        }
                        if (list != null) {
                            for (MamaQuanComment c : list) {
                                // Comments already held are skipped by id, since comments seeded
                                // from the post or sent here can come back in a page.
                                if (!contains(c.id)) {
                                    comments.add(c);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        // Only the busy flag is cleared, so a later scroll retries the same page.
                        loadingComments = false;
                    }
                }, false);
    }

    /**
     * Linear search by comment id over all held comments.
     */
    private boolean contains(int commentId) {
        for (MamaQuanComment c : comments) {
            if (c.id == commentId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so row 1 is comment 0; a tap on the header gives -1 and is
        // ignored.
        int index = position - 1;
        if (index >= 0 && index < comments.size()) {
            replyTo = comments.get(index);
            // Tapping one's own comment clears the reply target instead of replying to oneself.
            if (TextUtils.equals(replyTo.miyaid, miyaid)) {
                replyTo = null;
                commentEdit.setHint("");
            } else {
                commentEdit.setHint("回复" + replyTo.nickname);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.mama_sendcomment:
            String content = commentEdit.getText().toString().trim();
            // Nothing is sent before the post is loaded, because the success path updates detail.
            if (detail == null) {
                return;
            } else if (content.length() == 0) {
                toastText("评论内容不能为空");
            } else if (content.length() > 500) {
                toastText("评论内容不能超过500字");
            } else {
                sendComment(content);
            }
            break;
        case R.id.delete:
            delete();
            break;
        default:
            break;
        }
    }

    private void sendComment(final String content) {
        send.setClickable(false);
        // The reply target is captured now, so a tap on another row during the request does not
        // change whom this comment answers.
        final MamaQuanComment target = replyTo;
        HttpUtil.doRequest("http://service.example/front/diary/comment.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("type", 1);
                        params.put("miyaid", miyaid);
                        params.put("id", diaryId);
                        params.put("content", content);
                        if (target != null) {
                            params.put("toId", target.miyaid);
                            params.put("toNickname", target.nickname);
                        }
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        send.setClickable(true);
                        JSONObject jb = new JSONObject(result);
                        String status = jb.optString("status");
                        // A status that is empty, 0 or 2 means failure and shows the server's
                        // reason or a default text. Any other status is taken as the new comment's
                        // id, so a status of 4321 makes c.id 4321.
                        if (TextUtils.isEmpty(status) || "0".equals(status) || "2".equals(status)) {
                            toastText(jb.optString("reason", "评论失败"));
                            return false;
                        }
                        // The new comment is built locally from the sent text and the current
                        // user's name and picture, then appended without a reload.
                        MamaQuanComment c = new MamaQuanComment();
                        c.id = Integer.parseInt(status);
                        c.content = content;
                        c.miyaid = miyaid;
                        c.nickname = getMyApplication().getConfig().getName();
                        c.pic = getMyApplication().getConfig().getPic();
                        c.createTime = System.currentTimeMillis();
                        if (target != null) {
                            c.toId = target.miyaid;
                            c.toNickname = target.nickname;
                        }
                        comments.add(c);
                        adapter.notifyDataSetChanged();
                        commentEdit.setText("");
                        commentEdit.setHint("");
                        replyTo = null;
                        // The post's comment count is raised locally, and the whole post goes back
                        // to the list with no action.
                        detail.commentNumber++;
                        notifyList(null);
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        send.setClickable(true);
                        toastNoNet();
                    }
                }, false);
    }

    private void delete() {
        HttpUtil.doRequest("http://web.app.example/front/diary/delete.htm",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", miyaid);
                        params.put("id", diaryId);
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        JSONObject jb = new JSONObject(result);
                        // The server's reason is shown whatever the outcome; only status 1 closes
                        // the screen.
                        toastText(jb.optString("reason"));
                        if ("1".equals(jb.optString("status"))) {
                            notifyList("delete");
                            // Besides the broadcast for this type, deletestateok reaches any other
                            // receiver registered for it.
                            sendBroadcast(new Intent("deletestateok"));
                            back(null);
                        }
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        toastNoNet();
                    }
                }, false);
    }

    /** Tells the list that opened this post that the post changed (or was deleted). */
    private void notifyList(String action) {
        // Each type maps to its own broadcast name; any other type, null included, sends nothing.
        String name;
        if ("mum".equals(type)) {
            name = "mum_update";
        } else if ("person".equals(type)) {
            name = "mum_update1";
        } else if ("search".equals(type)) {
            name = "mum_update2";
        } else {
            return;
        }
        // The current comments, including loaded pages and new ones, are copied into the post so
        // the list receives them.
        detail.comments = comments.toArray(new MamaQuanComment[comments.size()]);
        Intent intent = new Intent(name);
        intent.putExtra("mamaQuanDetail", detail);
        intent.putExtra("position", position);
        // null for a change, delete for a removal.
        intent.putExtra("action", action);
        sendBroadcast(intent);
    }

    private final class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mum_comment_item, parent, false);
            }
            MamaQuanComment c = comments.get(position);
            // A reply shows the author and the target joined by the reply word; a plain comment
            // shows the author only.
            String name = c.nickname;
            if (!TextUtils.isEmpty(c.toNickname)) {
                name = name + " 回复 " + c.toNickname;
            }
            ((TextView) convertView.findViewById(R.id.nickname)).setText(name);
            ((TextView) convertView.findViewById(R.id.comment_content)).setText(c.content);
            ((TextView) convertView.findViewById(R.id.time)).setText(c.publishTime);
            ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
            // Cleared first because a recycled row would otherwise keep the previous comment's
            // picture; an empty pic or the text null leaves it blank.
            pic.setImageDrawable(null);
            if (!TextUtils.isEmpty(c.pic) && !"null".equals(c.pic)) {
                getMyApplication().getImageLoader().displayImage(c.pic, pic);
            }
            return convertView;
        }
    }
}
