/*
 * Binds a list of posts (MamaQuanDetail) to recycled rows for MamaQuanActivity, and turns taps on
 * those rows into menus, navigation and server requests. Rows follow the base adapter's cycle:
 * newView inflates a row, createViewHolder caches its child views through findViews, and bindView
 * fills them from the entry at that position, delegating praise and comment rendering to
 * bindPraises and bindComments. The inner listener classes call back into sendPraise,
 * deleteComment, deleteDetail and refreshDetail, or change the shared details list directly
 * (updatePraise, addComment) and then call notifyDataSetChanged. The details list comes from the
 * activity and is shared with it, and the adapter also exposes it through the DiaryListOwner
 * methods.
 */
package com.zennelio.miya.adapter;

import android.content.ClipboardManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.LinkMovementClickMethod;
import com.zennelio.miya.activity.mama.MamaClickableSpan;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.PersonageStateActivity;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.bean.ArgueUser;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.myview.BaseReasonDialog;
import com.zennelio.miya.myview.CollapsibleTextView;
import com.zennelio.miya.myview.CommentMenu;
import com.zennelio.miya.myview.DetailPopupMenu;
import com.zennelio.miya.myview.ItemMenu;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.FeatureFlags;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;

public final class MamaQuanAdapter3 extends BaseViewHolderAdapter implements DiaryListOwner
{
  /**
   * Keyed by the integer tag of a row's praise view; an entry exists while a praise tap for that
   * row is being handled, and ActionClickListener ignores praise taps whose key is already
   * present.
   */
  HashMap<Integer, TextView> praisingPositions = new HashMap();
  MamaQuanActivity activity;
  Context context;
  ArrayList<MamaQuanDetail> details;
  /**
   * Scratch drawable reused by every bindView call for the praise icon, so its value only matters
   * within one bind.
   */
  private Drawable drawable;
  long timestamp = 0L;

  private ImageLoader imageLoader;
  private LayoutInflater inflater;
  private Report report;
  /**
   * Created lazily by the first tap on a row's more button and reused afterwards, so it can be
   * null before that.
   */
  public DetailPopupMenu detailMenu;
  public ItemMenu popupMenu;
  /**
   * Replaced by a new CommentMenu on every long press of a comment; it is null until the first
   * one, which is why most uses check it first.
   */
  public CommentMenu commentMenu;

  /**
   * The item menu is built here against activity.listView, so the activity must have its list view
   * set before it creates this adapter.
   */
  public MamaQuanAdapter3(MamaQuanActivity paramMamaQuanActivity, Context paramContext, ArrayList<MamaQuanDetail> paramArrayList)
  {
    this.context = paramContext;
    this.activity = paramMamaQuanActivity;
    this.details = paramArrayList;
    this.inflater = LayoutInflater.from(paramContext);
    this.popupMenu = new ItemMenu(paramMamaQuanActivity.listView, new ItemMenuListener(), paramMamaQuanActivity);
    this.report = new Report(this.context, paramMamaQuanActivity);
    this.imageLoader = ((ApplicationUtil)ApplicationUtil.getInstance()).getImageLoader();
  }

  /**
   * Time of the last accepted click, shared by all rows through acceptClick.
   */
  private long lastDetailClick;

  @Override
  public Activity getOwnerActivity()
  {
    return activity;
  }

  @Override
  public Context getOwnerContext()
  {
    return context;
  }

  @Override
  public List<MamaQuanDetail> getDetails()
  {
    return details;
  }

  @Override
  public String getMiyaid()
  {
    return activity.miyaid;
  }

  @Override
  public String getDetailType()
  {
    return "mum";
  }

  @Override
  public boolean acceptClick()
  {
    // One-second debounce: with a click accepted at 10,000 ms, a click at 10,800 ms returns false
    // and leaves the stamp alone, while one at 11,001 ms is accepted and moves the stamp.
    if (System.currentTimeMillis() - lastDetailClick <= 1000L)
      return false;
    lastDetailClick = System.currentTimeMillis();
    return true;
  }

  @Override
  public void hideMenus()
  {
    // popupMenu is always set by the constructor; the other two menus exist only after their first
    // use.
    popupMenu.hidden();
    if (commentMenu != null)
      commentMenu.hidden();
    if (detailMenu != null)
      detailMenu.hidden();
  }

  @Override
  public final int getCount()
  {
    // A null list counts as empty, so the list shows no rows instead of failing.
    if (this.details != null){
      return this.details.size();

    }else{
      return 0;

    }

  }

  @Override
  public final Object getItem(int paramInt)
  {
    if (this.details != null){
      return this.details.get(paramInt);

    }else{
      return null;

    }
  }

  @Override
  public final long getItemId(int paramInt)
  {
    // The position serves as the id, so ids are not stable when entries are inserted or removed.
    return paramInt;
  }

  @Override
  protected final void bindView(Object paramObject, int paramInt)
  {
    // The holder is the one createViewHolder made for this recycled row, so every field must be
    // reset here, because a recycled row still shows the previous entry's values.
    MamaQuanDetail localMamaQuanDetail = this.details.get(paramInt);
    ViewHolder localViewHolder = (ViewHolder)paramObject;
    StringBuffer localStringBuffer = new StringBuffer();

    // A post that refers to another one is shown as the referenced author's nickname, then ": ",
    // then the post's own text, which is appended below.
    if (localMamaQuanDetail.ref == null){
      localViewHolder.refId.setVisibility(View.GONE);

    }else{
      localViewHolder.refId.setVisibility(View.VISIBLE);
      localStringBuffer.append(localMamaQuanDetail.ref.nickname);
      localStringBuffer.append(": ");

    }

    localViewHolder.username.setText(localMamaQuanDetail.nickname);

    if (!TextUtils.isEmpty(localMamaQuanDetail.birth)){
      localViewHolder.birth.setVisibility(View.VISIBLE);

      Resources localResources = this.context.getResources();

      // Two styles exist: the exact text 宝宝今天出生 or any text not starting with 宝宝 gets the
      // gestation icon with the baby circle background; any other text starting with 宝宝 gets the
      // baby icon with the gestation background.
      if ((localMamaQuanDetail.birth.equals("宝宝今天出生")) || (!localMamaQuanDetail.birth.startsWith("宝宝"))){
        Drawable localDrawable = localResources.getDrawable(R.drawable.gestaion_sign);
        localDrawable.setBounds(0, 0, localDrawable.getMinimumWidth(), localDrawable.getMinimumHeight());
        localViewHolder.birth.setCompoundDrawables(localDrawable, null, null, null);
        localViewHolder.birth.setBackgroundResource(R.drawable.baby_circlebg);
        // substring(2) drops the first two characters of the birth text, so a six-character value
        // shows its last four; this needs the text to have at least two characters.
        localViewHolder.birth.setText(localMamaQuanDetail.birth.substring(2, localMamaQuanDetail.birth.length()));

      } else{
        Drawable localDrawable = localResources.getDrawable(R.drawable.baby_sign);
        localDrawable.setBounds(0, 0, localDrawable.getMinimumWidth(), localDrawable.getMinimumHeight());
        localViewHolder.birth.setCompoundDrawables(localDrawable, null, null, null);
        localViewHolder.birth.setBackgroundResource(R.drawable.gestation_bg);
        localViewHolder.birth.setText(localMamaQuanDetail.birth.substring(2, localMamaQuanDetail.birth.length()));
      }

    }else{
      localViewHolder.birth.setVisibility(View.GONE);
    }
    localStringBuffer.append(localMamaQuanDetail.content);

    // The combined ref prefix and content go through DensityUtil.bindContent with the same "mum"
    // type that getDetailType reports.
    DensityUtil.bindContent((ApplicationUtil)this.activity.getApplication(), this.activity.loader, localViewHolder.commentContent, localStringBuffer.toString(), this.activity, localMamaQuanDetail, paramInt, "mum");
    localViewHolder.time.setText(localMamaQuanDetail.publishTime);
    localViewHolder.favourNum.setText(localMamaQuanDetail.praiseNumber + "");


    // The icon shows whether the current user has praised this post; the bounds must be set before
    // setCompoundDrawables or the drawable would not be drawn.
    if (localMamaQuanDetail.praised){
      drawable = this.activity.getResources().getDrawable(R.drawable.state_p);
      drawable.setBounds(0, 0, this.drawable.getMinimumWidth(), this.drawable.getMinimumHeight());
      localViewHolder.favourNum.setCompoundDrawables(this.drawable, null, null, null);

    }else{
      drawable = this.activity.getResources().getDrawable(R.drawable.state_praise);
      drawable.setBounds(0, 0, this.drawable.getMinimumWidth(), this.drawable.getMinimumHeight());
      localViewHolder.favourNum.setCompoundDrawables(this.drawable, null, null, null);

    }
    // The position tag on the praise view is the key that ActionClickListener and updatePraise use
    // in praisingPositions.
    localViewHolder.favourNum.setTag(paramInt);
    localViewHolder.favourNum.setOnClickListener(new ActionClickListener(paramInt ,localViewHolder.favourNum));
    localViewHolder.favourNum.setText(localMamaQuanDetail.praiseNumber + "");
    localViewHolder.commentNum.setTag(paramInt);
    localViewHolder.commentNum.setText(localMamaQuanDetail.commentNumber + "");
    // The comment count view gets an ActionClickListener too; the listener chooses what to do from
    // the clicked view's id, not from the view passed here.
    localViewHolder.commentNum.setOnClickListener(new ActionClickListener(paramInt, localViewHolder.favourNum));
    // Comment views added for the previous entry of a recycled row are cleared; bindComments makes
    // the layout visible again if this entry has comments.
    localViewHolder.commentLayout.removeAllViews();
    localViewHolder.commentLayout.setVisibility(View.GONE);

    // The separator line shows when there is at least one praise or one comment, using the same
    // null and empty checks as bindPraises and bindComments.
    if (((localMamaQuanDetail.praises != null) && (localMamaQuanDetail.praises.length > 0)) || ((localMamaQuanDetail.comments != null) && (localMamaQuanDetail.comments.length > 0))){
      localViewHolder.lineSep.setVisibility(View.VISIBLE);

    }else{
      localViewHolder.lineSep.setVisibility(View.GONE);

    }
    bindPraises(localMamaQuanDetail, localViewHolder);
    bindComments(localViewHolder, localMamaQuanDetail, paramInt);
    this.imageLoader.displayImage(localMamaQuanDetail.userpic, localViewHolder.userpic, ImageOptions.defaultOptions());
    localViewHolder.userpic.setOnClickListener(new ActionClickListener(paramInt, localViewHolder.favourNum));

    if (!TextUtils.isEmpty(localMamaQuanDetail.photos)){

      GridView localGridView = localViewHolder.photoGrid;
      ImageView localImageView2 = localViewHolder.photoImg;
      // Photos arrive as one comma-separated string: two or more URLs fill the grid, exactly one
      // goes into the single image view.
      String[] arrayOfString = localMamaQuanDetail.photos.split(",");

      if (arrayOfString.length > 1){
        localGridView.setVisibility(View.VISIBLE);
        localImageView2.setVisibility(View.GONE);
        PhotoGridAdapter localPhotoGridAdapter = new PhotoGridAdapter(this.activity, this.context, arrayOfString, this.activity.utils, 3);
        localGridView.setAdapter(localPhotoGridAdapter);

      }else if (arrayOfString.length == 1){

        localImageView2.setVisibility(View.VISIBLE);
        localGridView.setVisibility(View.GONE);
        int i = arrayOfString[0].lastIndexOf('.');
        // The single image view is tagged with its URL and filled through PhotoLoadCallback
        // instead of displayImage.
        localImageView2.setTag(arrayOfString[0]);
        this.imageLoader.loadImage(arrayOfString[0], ImageOptions.withDefaultImage(R.drawable.img_default), new PhotoLoadCallback(this, localImageView2));
        ArrayList localArrayList = new ArrayList();
        localArrayList.add(arrayOfString[0]);
        // Tapping the single photo opens the pager with a one-item list starting at index 0.
        localImageView2.setOnClickListener(new PhotoClickListener(localArrayList));

      }

    }else{
      localViewHolder.photoImg.setVisibility(View.GONE);
      localViewHolder.photoGrid.setVisibility(View.GONE);
    }

    // The report icon opens the full "more" menu (favorite, delete or report, forward), not only a
    // report action.
    localViewHolder.report.setOnClickListener(new MoreClickListener(localMamaQuanDetail, paramInt));
    localViewHolder.commentContent.textView.setTag(paramInt);

    // A tap on the post text goes to MamaQuanDetailClickListener, and a long press opens the
    // shared copy menu, which reads the row position from the tag set just above.
    localViewHolder.commentContent.textView.setOnClickListener(new MamaQuanDetailClickListener(this, localMamaQuanDetail, paramInt));

    ItemMenu localItemMenu = this.popupMenu;
    localViewHolder.commentContent.textView.setOnLongClickListener(localItemMenu);

    // Only the first row shows the top line and divider.
    if (paramInt == 0){
      localViewHolder.topLine.setVisibility(View.VISIBLE);
      localViewHolder.divider.setVisibility(View.VISIBLE);

    }else{
      localViewHolder.topLine.setVisibility(View.GONE);
      localViewHolder.divider.setVisibility(View.GONE);
    }

    // The grade label shows titles.chat as text and is hidden when the post has no titles.
    if (localMamaQuanDetail.titles != null){
      localViewHolder.grade.setVisibility(View.VISIBLE);
      localViewHolder.grade.setText(localMamaQuanDetail.titles.chat + "");

    }else{
      localViewHolder.grade.setVisibility(View.GONE);

    }

    // A post linked to a group shows the group name and, if a picture URL exists, its avatar,
    // which AvatarLoadCallback puts into this holder; tapping opens the group page.
    if (localMamaQuanDetail.createGroup != null){
      localViewHolder.groupLayout.setVisibility(View.VISIBLE);
      GroupUsers localGroupUsers = localMamaQuanDetail.createGroup;

      if (!TextUtils.isEmpty(localGroupUsers.getPic() ))
        this.imageLoader.loadImage(localGroupUsers.getPic(), ImageOptions.withDefaultImage(R.drawable.user_pic), new AvatarLoadCallback(this, localViewHolder));

      localViewHolder.groupName.setText(localGroupUsers.getGroupname());
      localViewHolder.groupLayout.setOnClickListener(new GroupClickListener(localMamaQuanDetail));

    }else{
      localViewHolder.groupLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected final Object createViewHolder(View paramView)
  {
    ViewHolder localViewHolder = new ViewHolder();
    findViews(localViewHolder, paramView);
    return localViewHolder;
  }

  @Override
  protected final View newView(ViewGroup paramViewGroup)
  {
    // Inflating with the parent but attachToRoot false gives the row the parent's layout params
    // without adding it to the list; the list adds it itself.
    return this.inflater.inflate(R.layout.mamaquan_item, paramViewGroup, false);
  }

  /**
   * Static so that other code can fill a ViewHolder from a row with the mamaquan_item layout;
   * every lookup assumes that layout, and a missing id leaves that field null.
   */
  public static void findViews(ViewHolder paramViewHolder, View paramView)
  {
    paramViewHolder.username = ((TextView)paramView.findViewById(R.id.username));
    paramViewHolder.birth = ((TextView)paramView.findViewById(R.id.birth));
    paramViewHolder.userpic = ((ImageView)paramView.findViewById(R.id.userpic));
    paramViewHolder.commentContent = ((CollapsibleTextView)paramView.findViewById(R.id.comment_content));
    paramViewHolder.favourNum = ((TextView)paramView.findViewById(R.id.argue_favour_num));
    paramViewHolder.commentNum = ((TextView)paramView.findViewById(R.id.argue_comment_num));
    paramViewHolder.favourUsers = ((TextView)paramView.findViewById(R.id.favuor_users));
    paramViewHolder.lineSep = ((LinearLayout)paramView.findViewById(R.id.line_sep));
    paramViewHolder.time = ((TextView)paramView.findViewById(R.id.time));
    paramViewHolder.report = ((ImageView)paramView.findViewById(R.id.report));
    paramViewHolder.refId =(TextView)paramView.findViewById(R.id.refId);
    paramViewHolder.commentLayout = ((LinearLayout)paramView.findViewById(R.id.comment_lin));
    paramViewHolder.photoGrid = ((GridView)paramView.findViewById(R.id.photo_gridview));
    paramViewHolder.photoImg =(ImageView)paramView.findViewById(R.id.photo_img);
    paramViewHolder.topLine = paramView.findViewById(R.id.top_line);
    paramViewHolder.divider = paramView.findViewById(R.id.view);
    paramViewHolder.praiseLayout =(RelativeLayout)paramView.findViewById(R.id.parise_layout);
    paramViewHolder.grade = ((TextView)paramView.findViewById(R.id.grade));
    paramViewHolder.groupLayout = ((RelativeLayout)paramView.findViewById(R.id.group_layout));
    paramViewHolder.groupName = ((TextView)paramView.findViewById(R.id.group_name));
    paramViewHolder.groupImage = ((ImageView)paramView.findViewById(R.id.group_image));
  }

  private void bindPraises(MamaQuanDetail paramMamaQuanDetail, ViewHolder paramViewHolder)
  {
    // With no praises the whole praise line is hidden, so it needs no text.
    if ((paramMamaQuanDetail.praises != null) && (paramMamaQuanDetail.praises.length > 0)){
      paramViewHolder.praiseLayout.setVisibility(View.VISIBLE);
      StringBuilder localStringBuilder1 = new StringBuilder();
      StringBuilder localStringBuilder2 = new StringBuilder();
      // i is the number of praises and j is the index of the last name that will be shown, which
      // gets no trailing comma: with 1 praise j is 0; with 2 or more j is 1, since at most two
      // names are shown.
      int i = paramMamaQuanDetail.praises.length ;
      int j;
      if (i > 2){
        j = 1;

      }else {
        j = i -1 ;

      }

      // 最多显示前两个点赞的人
      for (int k = 0; (k < i) && (k < 2); k++){
        localStringBuilder1.append(paramMamaQuanDetail.praises[k].nickname);

        if (k != j)
          localStringBuilder1.append(", ");
      }

      // The count in the suffix is praiseNumber, the server's total, not the number of names
      // shown.
      localStringBuilder1.append(" 等" + paramMamaQuanDetail.praiseNumber + "人觉得很赞");
      SpannableString localSpannableString = new SpannableString(localStringBuilder1);
      // The second builder grows in step with the first, so each span runs from 0 to the end of
      // that name and its comma; for "A, B" the spans cover "A, " and "A, B", and they overlap.
      for (int m = 0; (m < i) && (m < 2); m++)
      {
        localStringBuilder2.append(paramMamaQuanDetail.praises[m].nickname);
        if (m != j)
          localStringBuilder2.append(", ");
        localSpannableString.setSpan(new MamaClickableSpan(this.activity, paramMamaQuanDetail.praises[m].miyaid, paramMamaQuanDetail.praises[m].nickname, this.activity.miyaid, MamaQuanActivity.class.getName()), 0, localStringBuilder2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // LinkMovementClickMethod is needed for the ClickableSpans to receive taps.
      paramViewHolder.favourUsers.setMovementMethod(LinkMovementClickMethod.getInstance());
      paramViewHolder.favourUsers.setText(localSpannableString);
      paramViewHolder.favourNum.setText(paramMamaQuanDetail.praiseNumber + "");

    }else{
      paramViewHolder.praiseLayout.setVisibility(View.GONE);
    }
  }
  //加载评论
  private void bindComments(final ViewHolder holder, final MamaQuanDetail detail, final int position)
  {
    // One gray is read once per bind and used for every sub-comment; CommentSpan.updateDrawState
    // uses the same color.
    int color = context.getResources().getColor(R.color.light_gray4);

    if ((detail.comments != null) && (detail.comments.length > 0)){

      holder.commentLayout.setVisibility(View.VISIBLE);
      int length = detail.comments.length;

      for (int i = 0; i < length; i++){
        // Each comment gets its own inflated sub-comment view, added below in array order.
        View localView = this.inflater.inflate(R.layout.argue_sub_comment, null);//新建的一层楼中楼
        TextView localTextView = (TextView)localView.findViewById(R.id.sub_name);
        String nickname = detail.comments[i].nickname;
        int j;
        String separator;
        // A comment counts as a reply only when it has a target nickname different from its own
        // author's, so a reply to oneself is shown as a plain comment.
        if ((detail.comments[i].toNickname != null) && (!detail.comments[i].toNickname.equals(detail.comments[i].nickname)))
        {
          separator = " 回复 " + detail.comments[i].toNickname + ": ";
          j = 1;
        }else{
          j = 0;
          separator = ": ";
        }
        String content = "";
        if (detail.comments[i].content != null)
        {
          // A null content is shown as empty text; any other content passes through
          // EmojiUtil.parse before spans are placed.
          content = EmojiUtil.parse(detail.comments[i].content);
        }
        String text = nickname + separator + content;
        MamaQuanComment localMamaQuanComment = detail.comments[i];
        SpannableString localSpannableString = DensityUtil.toSpannable((ApplicationUtil)this.activity.getApplication(), this.activity.loader, text);
        // k is the author name length and m the reply target's name length; the span offsets below
        // depend on the separators being exactly " 回复 " (4 characters) and ": " (2).
        int k = nickname.length();
        int m = 0;
        if (detail.comments[i].toNickname != null)
          m = detail.comments[i].toNickname.length();
        localSpannableString.setSpan(new MamaClickableSpan(this.activity, detail.comments[i].miyaid, detail.comments[i].nickname, this.activity.miyaid, MamaQuanActivity.class.getName()), 0, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (j != 0)
        {
          // Example: author "Ann" (k 3), target "Bo" (m 2), content "hi" give "Ann 回复 Bo: hi"; the
          // target span runs from 7 to 10 ("Bo:") and the CommentSpan from 10 to the end (" hi").
          localSpannableString.setSpan(new MamaClickableSpan(this.activity, detail.comments[i].toId, detail.comments[i].toNickname, this.activity.miyaid, MamaQuanActivity.class.getName()), k + 4, k + m + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          localSpannableString.setSpan(new CommentSpan(position, detail.id, localMamaQuanComment), k + m + 5, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
          // Without a reply target, "Ann: hi" puts the CommentSpan from k + 2 = 5 to the end,
          // covering just "hi".
          localSpannableString.setSpan(new CommentSpan(position, detail.id, localMamaQuanComment), k + 2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        localTextView.setTextColor(color);
        localTextView.setText(localSpannableString);
        localTextView.setMovementMethod(LinkMovementClickMethod.getInstance());
        localTextView.setTag(Integer.valueOf(position));
        // A long press on a comment opens the comment menu; the listener gets the post author's id
        // so it can decide whether delete is offered.
        localTextView.setOnLongClickListener(new CommentLongClickListener(detail.miyaid, detail.comments[i], position));
        holder.commentLayout.addView(localView);//一层一层的楼中楼的添加
      }

      // Example: 2 comments loaded of a commentNumber of 7 adds a final row reading "查看更多评论(7)";
      // this row gets no listener here.
      if (detail.comments.length < detail.commentNumber){
        //没看全
        View inflate = inflater.inflate(R.layout.argue_sub_comment, null);
        ((TextView) inflate.findViewById(R.id.sub_name)).setText("查看更多评论(" + detail.commentNumber + ")");
        holder.commentLayout.addView(inflate);//添加到同一个布局里面
      }
    }
  }

  public final void sendPraise(String paramString, int paramInt, TextView paramTextView)
  {
    // Sends the praise toggle for a post id; SendPraiseRequest gets the position and praise view
    // so it can relate the response to its row.
    HttpUtil.doRequest("http://web.app.example/front/diary/praise.htm", new SendPraiseRequest(this, this.context, paramInt, paramTextView, paramString), false);
  }
  //删除评论
  public final void deleteComment(MamaQuanComment paramMamaQuanComment, int paramInt, int paramInt1)
  {
    // Deletes a comment on the server; DeleteCommentTask gets the comment, the row position and
    // the last argument, which the comment menu passes as 0.
    HttpUtil.doRequest("http://web.app.example/front/diary/deletecomm.htm", new DeleteCommentTask(this, this.context, paramInt, paramMamaQuanComment, paramInt1), false);
  }

  //删除动态
  final void deleteDetail(MamaQuanDetail paramMamaQuanDetail, int paramInt)
  {
    // Deletes a whole post; DeleteDiaryRequest receives the entry and its position.
    HttpUtil.doRequest("http://web.app.example/front/diary/delete.htm", new DeleteDiaryRequest(this, this.context, paramMamaQuanDetail, paramInt), false);
  }

  final void handleResponse(String paramString, int paramInt)
  {
    // Reading the entry first makes a stale position fail with an index exception before the
    // response is parsed.
    MamaQuanDetail localMamaQuanDetail = this.details.get(paramInt);
    ResponseStatus localResponseStatus = JsonUtil.fromJson(paramString, ResponseStatus.class);
    // Only status "0" shows the server's reason; "1", "2" and any other value do nothing.
    if ("1".equals(localResponseStatus.getStatus()));
    else if ("2".equals(localResponseStatus.getStatus()));
    else if ("0".equals(localResponseStatus.getStatus()))
      Toast.makeText(this.context, localResponseStatus.getReason(), Toast.LENGTH_SHORT).show();

  }

  /**
   * Applies a praise toggle to the local data right away; ActionClickListener calls it just before
   * sendPraise, so the list changes without waiting for the server.
   */
  final void updatePraise(boolean isPraised, int position, TextView textView)
  {
    // The praise view's tag is the row key; removing it clears the in-progress entry that
    // ActionClickListener stored just before this call.
    TextView localTextView = this.praisingPositions.get(Integer.valueOf(Integer.parseInt(textView.getTag().toString())));

    if (localTextView != null)
    {
      int i = Integer.parseInt(textView.getTag().toString());
      this.praisingPositions.remove(Integer.valueOf(i));
    }

    MamaQuanDetail localMamaQuanDetail = this.details.get(position);
    ArgueUser localArgueUser1 = new ArgueUser();
    localArgueUser1.miyaid = this.activity.miyaid;
    localArgueUser1.nickname = this.activity.mynickname;
    ArgueUser[] arrayOfArgueUser1 = localMamaQuanDetail.praises;
    // isPraised is the state before the tap, so false means the user is adding a praise.
    if (!isPraised){
      // The new array is one longer, keeps every earlier praiser in order and ends with the
      // current user; this needs praises to be non-null.
      ArgueUser[] arrayOfArgueUser2 = new ArgueUser[1 + arrayOfArgueUser1.length];
      MamaQuanDetail localMamaQuanDetail4 = this.details.get(position);
      int k = localMamaQuanDetail4.praiseNumber ;
      localMamaQuanDetail4.praiseNumber = (k + 1);
      for (int m = 0; m < arrayOfArgueUser1.length; m++)
      {
        arrayOfArgueUser2[m] = arrayOfArgueUser1[m];
      }
      arrayOfArgueUser2[arrayOfArgueUser1.length] = localArgueUser1;
      MamaQuanDetail localMamaQuanDetail3 = this.details.get(position);
      localMamaQuanDetail3.praises = arrayOfArgueUser2;
      this.details.get(position).praised = true;
      notifyDataSetChanged();

    }else{
      MamaQuanDetail localMamaQuanDetail1 = this.details.get(position);
      int j = localMamaQuanDetail1.praiseNumber;
      // The count never goes below zero, even if the local count is already 0.
      if (j > 0){
        MamaQuanDetail localMamaQuanDetail2 = this.details.get(position);
        int i = localMamaQuanDetail2.praiseNumber;
        localMamaQuanDetail2.praiseNumber = (i - 1);
      }

      ArrayList localArrayList = new ArrayList();
      // Every entry whose miyaid equals the current user's is dropped, so duplicate entries for
      // the user all go; the other praisers keep their order.
      for (int n = 0; n < arrayOfArgueUser1.length; n++){
        String str3 = arrayOfArgueUser1[n].miyaid;
        String str4 = this.activity.miyaid;
        if (!str3.equals(str4)){
          localArrayList.add(arrayOfArgueUser1[n]);
        }
      }
      ArgueUser[] arrayOfArgueUser3 = new ArgueUser[localArrayList.size()];
      for (int i1 = 0; i1 < localArrayList.size(); i1++){
        arrayOfArgueUser3[i1] = ((ArgueUser)localArrayList.get(i1));
      }
      this.details.get(position).praises = arrayOfArgueUser3;
      this.details.get(position).praised = false;
      notifyDataSetChanged();
    }
  }

  public final void addComment(HashMap<String, Object> paramHashMap, MamaQuanDetail paramMamaQuanDetail, Integer paramInteger)
  {
    // The comment is appended locally only while fewer than 2 comments are shown or all comments
    // are already loaded; otherwise only the count grows. Example: 2 shown of 5 leaves the array
    // alone and makes the count 6, which the "more" row then shows.
    if ((paramMamaQuanDetail.comments.length < 2) || (paramMamaQuanDetail.commentNumber <= paramMamaQuanDetail.comments.length))
    {
      MamaQuanComment localMamaQuanComment = new MamaQuanComment();
      localMamaQuanComment.miyaid = this.activity.miyaid;
      localMamaQuanComment.nickname = this.activity.mynickname;
      if (paramHashMap.get("toId") != null)
      {
        localMamaQuanComment.toId = (String)paramHashMap.get("toId");
        localMamaQuanComment.toNickname = (String)paramHashMap.get("toNickname");
      }
      localMamaQuanComment.content = (String)paramHashMap.get("content");
      // The server id passed by the caller is kept so the new comment can later be deleted or
      // replied to.
      localMamaQuanComment.id = paramInteger;
      Log.i("--刷新-评论---id->", "***********" + localMamaQuanComment.id);
      // Arrays are fixed-size, so a copy one longer is made and the new comment goes last,
      // matching display order; this needs comments to be non-null.
      MamaQuanComment[] arrayOfMamaQuanComment2 = new MamaQuanComment[1 + paramMamaQuanDetail.comments.length];
      for (int i = 0; i < paramMamaQuanDetail.comments.length; i++)
      {
        arrayOfMamaQuanComment2[i] = paramMamaQuanDetail.comments[i];
      }
      arrayOfMamaQuanComment2[paramMamaQuanDetail.comments.length] = localMamaQuanComment;
      paramMamaQuanDetail.comments = arrayOfMamaQuanComment2;

    }
    // The total grows in both branches, so the "more" row stays in step with the server's count.
    paramMamaQuanDetail.commentNumber = (1 + paramMamaQuanDetail.commentNumber);
    notifyDataSetChanged();
  }

  public final void refreshDetail(String paramString, MamaQuanDetail paramMamaQuanDetail)
  {
    String str1 = "http://web.app.example/front/diary/listone.htm";
    // The request goes to the base URL while ShareDiaryTask also gets the URL with the id appended
    // and the id itself; this call passes true as the last request flag, unlike the other requests
    // here.
    String str2 = "http://web.app.example/front/diary/listone.htm" + paramString;
    Context localContext = this.context;
    HttpUtil.doRequest(str1, new ShareDiaryTask(this, localContext, str2, paramMamaQuanDetail, paramString), true);
  }

  final class ItemMenuListener
    implements ItemMenu.ItemMenuCallback
  {
    ItemMenuListener()
    {
    }

    @Override
    public final void onItemClick(int paramInt1, int paramInt2)
    {
      // The text is read before the switch, so any menu index needs paramInt2 to be a valid row
      // position.
      String text = details.get(paramInt2).content;
      // Index 0 falls through the empty case to the copy code; any other index returns without
      // hiding menus.
      switch (paramInt1)
      {
      default:
        return;
      case 0:
      }
      ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
      popupMenu.hidden();

      // The else branch returns at the end of the method anyway.
      if (commentMenu != null){
        commentMenu.hidden();

      }else{
        return;
      }
    }

    @Override
    public final String[] getMenuItems(int position)
    {
      // When copying is disabled the menu has no items at all.
      if(FeatureFlags.copyEnabled==true){
        return new String[] { "复制" };
      }else{
        return new String[0];
      }

    }
  }

  final class CommentMenuHandler
    implements CommentMenu.CommentMenuListener
  {
    CommentMenuHandler()
    {
    }

    @Override
    public final void onMenuClick(int paramInt1, int paramInt2, MamaQuanComment paramMamaQuanComment, String paramString)
    {
      String str = paramMamaQuanComment.content;
      // Without the copy item the visible items shift up by one, so the index is raised to keep 0
      // as copy, 1 as delete and 2 as report.
      if (!FeatureFlags.copyEnabled)
        paramInt1++;
      switch (paramInt1){
      case 1:
      {
        // Direct delete is allowed when the comment is the user's own or when paramString equals
        // the user's id.
        if ((paramMamaQuanComment.miyaid.equals(activity.miyaid)) || (paramString.equals(activity.miyaid)))
        {
          Log.i("删除评论", paramInt1 + "****" + paramInt2);
          deleteComment(paramMamaQuanComment, paramInt2, 0);
        }else {
          // Users with delete rights over others' posts get a reason dialog of type 2, which
          // carries the comment and row position but no post.
          if (activity.isDeleteDiary){
            BaseReasonDialog localDeleteReasonDialog = new DeleteReasonDialog(MamaQuanAdapter3.this, activity, 2, null, paramMamaQuanComment, paramInt2);
            localDeleteReasonDialog.getDeleteType();
            localDeleteReasonDialog.showDialog();
          }else{
            // A user without delete rights sees report at position 1, so this branch reports the
            // comment's author instead.
            if (!paramMamaQuanComment.miyaid.equals(activity.miyaid))
              report.reportUser(activity.miyaid, 3, paramMamaQuanComment.miyaid, null, null, paramMamaQuanComment.id, 1);

          }
        }
        if (commentMenu != null)
          commentMenu.hidden();
        break;
      }
      // Report uses type 1 for comments, where post reports below use 0; the user's own comments
      // are never reported.
      case 2:
      {
        if (!paramMamaQuanComment.miyaid.equals(MamaQuanAdapter3.this.activity.miyaid)){
          report.reportUser(activity.miyaid, 3, paramMamaQuanComment.miyaid, null, null, paramMamaQuanComment.id, 1);
        }
        if (commentMenu != null)
          commentMenu.hidden();
        break;
      }

      case 0:
      {

        Log.i("复制评论", paramInt1 + "****" + paramInt2 + "***" + str);
        ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(str);
        popupMenu.hidden();
        if (commentMenu != null)
          commentMenu.hidden();
        break;
      }
      default:
        break;
    }
    }
  }

  final class DetailMenuListener
    implements DetailPopupMenu.MamaQuanMenuListener
  {
    DetailMenuListener()
    {
    }

    @Override
    public final void onMenuClick(int paramInt1, int paramInt2, MamaQuanDetail paramMamaQuanDetail)
    {
      // Indices follow the list built by MoreClickListener: 0 favorite, 1 delete or report, 2
      // forward, 3 the extra report item.
      switch (paramInt1){

      case 3:
      {
        report.reportUser(activity.miyaid, 3, paramMamaQuanDetail.miyaid, null, null, paramMamaQuanDetail.id, 0);
        detailMenu.hidden();
        break;
      }

      case 0:
      {

        // Favoriting sends only the post id; FavoriteDiaryTask handles the reply.
        HttpUtil.doRequest("http://web.app.example/front/diary/favorite.htm",new FavoriteDiaryTask(MamaQuanAdapter3.this, context, paramMamaQuanDetail.id), false);
        detailMenu.hidden();
        break;
      }


        //删除
      case 1:
      {
        // Deleting one's own post asks for confirmation first; DeleteConfirmDialog2 handles the
        // rest.
        if (paramMamaQuanDetail.miyaid.equals(activity.miyaid)) {
          BaseDialog localBaseDialog = new DeleteConfirmDialog2(MamaQuanAdapter3.this, activity, paramMamaQuanDetail);
          localBaseDialog.setTitle("消息提示");
          localBaseDialog.setContent("确定要删除这条动态吗？");
          localBaseDialog.showDialog();

        }else{
          // For another user's post, delete rights open a type 1 reason dialog for the post;
          // without them position 1 is report, so the post's author is reported.
          if (activity.isDeleteDiary){
            BaseReasonDialog localDeleteReasonDialog = new DeleteReasonDialog(MamaQuanAdapter3.this, activity, 1, paramMamaQuanDetail, null, 0);
            localDeleteReasonDialog.getDeleteType();
            localDeleteReasonDialog.showDialog();

          }else{
            if (!paramMamaQuanDetail.miyaid.equals(activity.miyaid))
              report.reportUser(activity.miyaid, 3, paramMamaQuanDetail.miyaid, null, null, paramMamaQuanDetail.id, 0);

          }
        }

        detailMenu.hidden();
        break;
      }


      case 2:
      {

        // A nickname containing 游客 (guest) gets a tip instead of forwarding; unlike the other
        // cases the menu stays open.
        if (activity.mynickname.indexOf("游客") >= 0)
        {
          DialogUtil.showTip(activity, MamaQuanActivity.class.getName(), "游客不能转发哦~");
          return;
        }

        // Forwarding goes through refreshDetail, which fetches the single post before
        // ShareDiaryTask acts on it.
        refreshDetail(String.valueOf(paramMamaQuanDetail.id),paramMamaQuanDetail);
        break;

      }
      default:
        break;
      }
    }
  }

  final class MoreClickListener
    implements View.OnClickListener
  {
    MamaQuanDetail detail;
    int position;

    public MoreClickListener(MamaQuanDetail paramMamaQuanDetail, int paramInt)
    {
      this.detail = paramMamaQuanDetail;
      this.position = paramInt;
    }
    //点击举报的监听
    @Override
    public final void onClick(View paramView)
    {
      ArrayList localArrayList = new ArrayList();
      localArrayList.add("收藏");

      // The menu is created once, using the view of the first click, and later clicks reuse it and
      // only rebind the entry, listener and position.
      if (detailMenu == null)
        detailMenu = new DetailPopupMenu(paramView, activity);
      detailMenu.bind(detail, new DetailMenuListener(), Integer.valueOf(position));

      // Delete is offered to the author and to users with delete rights; otherwise a report item
      // takes position 1.
      if ((activity.isDeleteDiary) || (detail.miyaid.equals(activity.miyaid))) {
        localArrayList.add("删除");

      }else{
        if (!detail.miyaid.equals(activity.miyaid))
          localArrayList.add("举报");
      }

      localArrayList.add("转发");

      // A moderator looking at another user's post gets report as a fourth item, the index 3 case
      // in DetailMenuListener.
      if ((!localArrayList.contains("举报")) && (!detail.miyaid.equals(activity.miyaid)))
        localArrayList.add("举报");
      detailMenu.showItems(localArrayList);
    }
  }

  final class CommentLongClickListener
    implements View.OnLongClickListener
  {
    MamaQuanComment comment;
    int position;
    String miyaid;

    public CommentLongClickListener(String paramMiyaid, MamaQuanComment paramComment, int paramPosition)
    {
      this.comment = paramComment;
      this.position = paramPosition;
      this.miyaid = paramMiyaid;

    }

    @Override
    public final boolean onLongClick(View paramView)
    {
      ArrayList localArrayList = new ArrayList();
      // Copy comes first when enabled, which is why CommentMenuHandler shifts indices when it is
      // not.
      if(FeatureFlags.copyEnabled==true){
        localArrayList.add("复制");

      }
      // A new menu is built on every long press, replacing the previous one in the shared
      // commentMenu field.
      commentMenu = new CommentMenu(paramView, this.position, this.comment, new CommentMenuHandler(), activity, this.miyaid);
      String str1 = this.comment.miyaid;
      String str2 = activity.miyaid;
      // Delete is offered to the comment's author, the post's author and users with delete rights.
      if ((str1.equals(str2)) || (this.miyaid.equals(activity.miyaid)) || (activity.isDeleteDiary)){
        localArrayList.add("删除");
        commentMenu.showItems(localArrayList);
      }


      // Another user's comment also gets report; when both delete and report apply, showItems runs
      // again with the longer list.
      if (!this.comment.miyaid.equals(activity.miyaid)){
        localArrayList.add("举报");
        commentMenu.showItems(localArrayList);

      }
      // Returning true consumes the long press, so the view's tap handler does not also fire.
      return true;
    }
  }

  /**
   * Makes the text of a sub-comment tappable; a tap starts a reply to that comment's author under
   * the same post.
   */
  public final class CommentSpan extends ClickableSpan
  {
    int detailId;
    int index;
    MamaQuanComment reComment;

    public CommentSpan(int position, int detailId, MamaQuanComment comment)
    {
      this.detailId = detailId;
      this.index = position;
      this.reComment = comment;



    }

    @Override
    public final void onClick(View paramView)
    {
      // A nickname containing 游客 (guest) gets a tip instead of the reply box.
      if (activity.mynickname.indexOf("游客") >= 0)
      {
        DialogUtil.showTip(activity, MamaQuanActivity.class.getName(), "游客不能回复哦~");
        return;

      }
      if (commentMenu != null) {
        commentMenu.hidden();

      }

      activity.bottomlin.setVisibility(View.VISIBLE);
      String str1 = reComment.nickname;
      String str2 = reComment.miyaid;
      activity.mamaquancomment_editText.setHint("回复给" + str1);
      // Stores the reply target: post id, current user, target id and nickname; the hint shows the
      // same nickname.
      activity.setinfosub(detailId, activity.miyaid, str2, str1);
      activity.mamaquancomment_editText.requestFocus();
      // Focus is requested before showSoftInput so the keyboard opens on the comment field.
      activity.inputManager.showSoftInput(activity.mamaquancomment_editText, 0);

    }

    @Override
    public final void updateDrawState(TextPaint paramTextPaint)
    {
      super.updateDrawState(paramTextPaint);
      // Keeps the span gray and drops the underline that ClickableSpan draws by default.
      paramTextPaint.setColor(MamaQuanAdapter3.this.context.getResources().getColor(R.color.light_gray4));
      paramTextPaint.setUnderlineText(false);
    }
  }

  /**
   * Caches the row's child views once per inflated row so bindView avoids repeated findViewById
   * calls.
   */
  public static final class ViewHolder
  {

    TextView grade;
    TextView time;
    TextView favourUsers;
    TextView favourNum;
    TextView commentNum;
    TextView refId;
    TextView birth;
    TextView username;
    TextView groupName;
    ImageView userpic;
    ImageView report;
    ImageView photoImg;
    View topLine;
    View divider;
    LinearLayout lineSep;
    LinearLayout commentLayout;
    GridView photoGrid;
    RelativeLayout praiseLayout;
    RelativeLayout groupLayout;
    ImageView groupImage;
    CollapsibleTextView commentContent;
  }

  final class ActionClickListener
    implements View.OnClickListener
  {
    /**
     * Per-listener debounce time; bindView makes a new listener on every bind, so it restarts at 0
     * after each bind.
     */
    long lastClickTime = 0L;
    int position;
    TextView praiseView;

    public ActionClickListener(int paramInt, TextView paramTextView)
    {
      this.position = paramInt;
      praiseView = paramTextView;
    }

    @Override
    public final void onClick(View paramView)
    {
      // The entry is looked up by the position captured at bind time, so a list change without
      // rebinding would point it at a different entry.
      MamaQuanDetail localMamaQuanDetail = (MamaQuanDetail)MamaQuanAdapter3.this.details.get(this.position);
      // One listener class serves praise, comment and avatar views, choosing by the id of the
      // clicked view.
      switch (paramView.getId()){

      case R.id.argue_favour_num:{
        if (MamaQuanAdapter3.this.activity.mynickname.indexOf("游客") >= 0){
          DialogUtil.showTip(MamaQuanAdapter3.this.activity, MamaQuanActivity.class.getName(), "游客不能点赞哦~");
          return;
        }
        // The key comes from praiseView's tag, which is always the praise view of the row, since
        // bindView passes favourNum for all three views.
        int i = Integer.parseInt(this.praiseView.getTag().toString());
        // A second praise tap is ignored while the row's key is still in praisingPositions;
        // otherwise the local state is toggled first and the request sent after.
        if (praisingPositions.get(i) == null){
          praisingPositions.put(i, praiseView);
          updatePraise(localMamaQuanDetail.praised, position, praiseView);
          sendPraise(String.valueOf(localMamaQuanDetail.id), position, praiseView);
        }
        break;
      }

      case R.id.argue_comment_num:{
        if (MamaQuanAdapter3.this.activity.mynickname.indexOf("游客") >= 0){
          DialogUtil.showTip(MamaQuanAdapter3.this.activity, MamaQuanActivity.class.getName(), "游客不能评论哦~");
          return;
        }
        // Opens the input for a top-level comment: empty hint and no reply target, so the last two
        // setinfosub arguments are null.
        activity.bottomlin.setVisibility(View.VISIBLE);
        activity.mamaquancomment_editText.setHint("");
        activity.mamaquancomment_editText.requestFocus();
        activity.inputManager.showSoftInput(activity.mamaquancomment_editText, 0);
        activity.setinfosub(localMamaQuanDetail.id, MamaQuanAdapter3.this.activity.miyaid,null, null);
        break;

      }


      case R.id.userpic:{

          // Taps within one second of the last accepted one are ignored, so rapid taps cannot open
          // the profile screen twice.
          if (System.currentTimeMillis() - lastClickTime <= 1000L) {
            return;
          }

          lastClickTime = System.currentTimeMillis();
          Intent localIntent = new Intent(MamaQuanAdapter3.this.activity, PersonageStateActivity.class);
          localIntent.putExtra("miyaid", localMamaQuanDetail.miyaid);
          localIntent.putExtra("nickname", localMamaQuanDetail.nickname);
          localIntent.putExtra("pic", localMamaQuanDetail.userpic);

          // self tells the profile screen whether it shows the current user; the birth text and
          // delete rights are passed on as well.
          if (localMamaQuanDetail.miyaid.equals(MamaQuanAdapter3.this.activity.miyaid)){
            localIntent.putExtra("self", true);

          }else {
            localIntent.putExtra("self", false);
          }
          localIntent.putExtra("exceptedStr", localMamaQuanDetail.birth);
          localIntent.putExtra("isDeleteDiary", MamaQuanAdapter3.this.activity.isDeleteDiary);
          // The transition is recorded in ActivityAnimUtil and also applied right after
          // startActivity, since overridePendingTransition must follow the start call.
          ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
          MamaQuanAdapter3.this.activity.startActivity(localIntent);
          MamaQuanAdapter3.this.activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
          break;

        }
      default:
        break;
      }

    }
  }

  final class GroupClickListener
    implements View.OnClickListener
  {
    long lastClickTime = 0L;
    private MamaQuanDetail detail;

    public GroupClickListener(MamaQuanDetail paramMamaQuanDetail)
    {
      this.detail = paramMamaQuanDetail;
    }

    @Override
    public final void onClick(View paramView)
    {
      // Only the group layout id is handled; with a single case there is no break.
      switch (paramView.getId())
        {

          case R.id.group_layout:
                    if (System.currentTimeMillis() - this.lastClickTime <= 1000L)
                      return;
                    this.lastClickTime = System.currentTimeMillis();

                    Intent localIntent = new Intent(MamaQuanAdapter3.this.activity, OpenQun.class);
                    localIntent.putExtra("flag", "qunzu");
                    // createGroup is not null here, since bindView attaches this listener only to
                    // posts that have a group.
                    localIntent.putExtra("Groupsid", this.detail.createGroup.getGroupids());
                    ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                    MamaQuanAdapter3.this.activity.startActivity(localIntent);
                    MamaQuanAdapter3.this.activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        }
    }
  }

  final class PhotoClickListener
    implements View.OnClickListener
  {
    ArrayList<String> photoUrls = new ArrayList();

    public PhotoClickListener(ArrayList<String> paramArrayList)
    {
      this.photoUrls = paramArrayList;
    }

    @Override
    public final void onClick(View paramView)
    {
      // Clears the activity's refresh flag before opening the pager; the flag is a public field of
      // the activity.
      MamaQuanAdapter3.this.activity.refresh = false;
      // Opens the image pager on the given URL list at index 0, passing 3 and the activity's
      // bitmap utils.
      ImagePagerActivity.show(MamaQuanAdapter3.this.activity, MamaQuanAdapter3.this.activity.utils.getBitmapUtils(MamaQuanAdapter3.this.activity), 3, this.photoUrls, 0);
    }
  }
}
