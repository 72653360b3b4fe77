/*
 * Represents one activity feed entry and converts it to and from rows of the activity table. The
 * cursor constructor reads columns by fixed position and rebuilds its nested lists from JSON text
 * using Gson and each model's list factory. getContentValues does the reverse, keyed by column
 * name, and save hands the item to RemoteContentHandler for a batch write through the content
 * resolver. The remaining helpers derive display decisions and a localized likes-and-comments
 * summary from the loaded lists.
 */
package me.welretor.model.activityfeed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.crashmanager.CrashManager;
import me.welretor.db.tables.ActivityTable;
import me.welretor.model.BaseModel;
import me.welretor.model.CheckInAssociation;
import me.welretor.model.CheckInAssociations;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.TargetedOffer;
import me.welretor.model.User;
import me.welretor.util.DDLog;
import me.welretor.util.MetadataTagListHelper;

import org.apache.commons.lang3.repacked.StringUtils;

public class ActivityFeedItem extends BaseModel {

  private static final long serialVersionUID = 1L;

  private String mappingId;
  private String activityGroupId;
  private User source;
  /**
   * Persisted as the enum ordinal, so reordering ActivityType constants changes the meaning of
   * rows already stored.
   */
  private ActivityType type;
  private ActivityTarget target;
  private String verb;
  private List<CallToAction> callToAction;
  private List<CheckinComment> comments;
  private List<LikeCheckIn> likes;
  private List<Image> images;
  private List<CheckInAssociation> associations;
  private ActivityContext activityContext;
  private List<MetadataTag> metadataTags;
  private List<TargetedOffer> offers;

  private Date created;
  private String notes;
  /**
   * Read from and written to the is_promoted column and also used by isTargetedAd.
   */
  private boolean isPromoted;

  public ActivityFeedItem() { }

  /**
   * Columns are read by fixed position, except target_id, which is looked up by name, so these
   * indexes must match the table's column order. A JSON or SQL error is logged and swallowed, so
   * every field after the failing read keeps its default or null value.
   */
  public ActivityFeedItem(Cursor c, Gson gson) {
    try {
      this.id = c.getString(1);
      this.mappingId = c.getString(8);
      this.activityGroupId = c.getString(22);

      User user = new User();
      // The source user's columns are id 25, first name 26, image URL 27 and last name 28, which
      // is not in name order.
      user.setId(c.getString(25));
      user.setFirstName(c.getString(26));
      user.setLastName(c.getString(28));
      user.setImageUrl(c.getString(27));
      this.source = user;

      int typeInt = c.getInt(18);
      // For example, a stored 2 maps to ActivityType.values()[2], while any stored value at or
      // past the number of constants becomes UNKNOWN.
      this.type = typeInt < ActivityType.values().length ? ActivityType.values()[typeInt] : ActivityType.UNKNOWN;

      // Don't create a target unless there are values
      if (StringUtils.isNotBlank(c.getString(c.getColumnIndex("target_id")))) {
        // ActivityTarget reads its own columns from the same cursor row, so a row without a target
        // id leaves target null.
        this.target = new ActivityTarget(c);
      }

      this.verb = c.getString(19);


      // Each JSON column is parsed only when non-empty, so an empty or null column leaves that
      // list null rather than empty.
      String callTOActionDb = c.getString(2);
      if(!StringUtils.isEmpty(callTOActionDb))
        this.callToAction = gson.fromJson(callTOActionDb, new TypeToken<List<CallToAction>>(){}.getType());

      String commentsDb = c.getString(4);
      if(!StringUtils.isEmpty(commentsDb))
        this.comments = CheckinComment.createCommentList(commentsDb, gson);

      String likesDb = c.getString(7);
      if(!StringUtils.isEmpty(likesDb))
        this.likes = LikeCheckIn.createLikeList(likesDb, gson);

      String imagesDb = c.getString(6);
      if(!StringUtils.isEmpty(imagesDb))
        this.images = Image.createImageList(imagesDb, gson);

      String associationDb = c.getString(3);
      if(!StringUtils.isEmpty(associationDb))
        this.associations = CheckInAssociations.createLikeList(associationDb, gson);

      String activityContextDb = c.getString(20);
      if(!StringUtils.isEmpty(activityContextDb))
        this.activityContext = gson.fromJson(activityContextDb, new TypeToken<ActivityContext>(){}.getType());

      String metadataTagsDb = c.getString(31);
      if(!StringUtils.isEmpty(metadataTagsDb))
        this.metadataTags = MetadataTagListHelper.createMetadataTagList(metadataTagsDb,gson);

      String offersDB = c.getString(32);
      if(!StringUtils.isEmpty(offersDB))
        this.offers = TargetedOffer.createTargetedOfferList(offersDB,gson);



      // The created column holds epoch milliseconds, as written by getContentValues.
      this.created = new Date(c.getLong(5));
      this.notes = c.getString(21);
      // Any stored value other than 1 is read as not promoted.
      this.isPromoted = c.getInt(24) == 1;
    }
    catch(JsonSyntaxException e) {
      DDLog.e("Problems parsing json", e);
      CrashManager.logException(e);
    }
    catch(SQLException e) {
      DDLog.e("Problems with feed", e);
      CrashManager.logException(e);
    }
  }

  /**
   * Associate CheckIn With activity Id
   */
  public static String createActivityIdFromCheckinId(String checkinId) {
    // For example, a check-in id of "42" gives "CHK-42".
    return "CHK" + "-" + checkinId;
  }

  public List<CheckInAssociation> getAssociations() {
    return this.associations;
  }

  public void setAssociations(List<CheckInAssociation> associations) {
    this.associations = associations;
  }

  /**
   * The activity id is the inherited id field, which the cursor constructor fills from column 1.
   */
  public String getActivityId(){
    return id;
  }

  public void setActivityId(String activityId) {
    this.id = activityId;
  }

  public String getMappingId() {
    return mappingId;
  }

  public void setMappingId(String mappingId) {
    this.mappingId = mappingId;
  }

  public User getSource() {
    return source;
  }

  public void setSource(User source) {
    this.source = source;
  }

  public ActivityType getType() {
    return type;
  }
  public void setType(ActivityType type) {
    this.type = type;
  }

  public ActivityTarget getTarget() {
    return target;
  }
  public void setTarget(ActivityTarget target) {
    this.target = target;
  }

  public String getVerb() {
    return verb;
  }
  public void setVerb(String verb) {
    this.verb = verb;
  }

  public List<CallToAction> getCallToAction() {
    return callToAction;
  }
  public void setCallToAction(List<CallToAction> callToAction) {
    this.callToAction = callToAction;
  }

  public List<CheckinComment> getComments() {
    return comments;
  }

  public void setComments(List<CheckinComment> comments) {
    this.comments = comments;
  }

  public List<LikeCheckIn> getLikes() {
    return likes;
  }
  public void setLikes(List<LikeCheckIn> likes) {
    this.likes = likes;
  }

  public List<Image> getImages() {
    return images;
  }
  public void setImages(List<Image> images) {
    this.images = images;
  }

  public Date getCreated() {
    return created;
  }
  public void setCreated(Date created) {
    this.created = created;
  }

  public String getNotes() {
    return notes;
  }
  public void setNotes(String notes) {
    this.notes = notes;
  }

  public ActivityContext getActivityContext() {
    return activityContext;
  }

  public void setActivityContext(ActivityContext activityContext) {
    this.activityContext = activityContext;
  }

  public String getActivityGroupId() {
    return this.activityGroupId;
  }
  public void setActivityGroupId(String activityGroupId) {
    this.activityGroupId = activityGroupId;
  }

  public List<MetadataTag> getMetadataTags() {
    return this.metadataTags;
  }
  public void setMetadataTags(List<MetadataTag> metadataTags) {
    this.metadataTags = metadataTags;
  }

  /**
   * @return true if the CheckIn Associations Layout should be visible.
   */
  public boolean isCheckinAssociationsVisible() {
    // A null list and an empty list both count as nothing to show.
    return (this.associations != null && !this.associations.isEmpty());
  }

  /**
   * @return true if the CheckIn or activity has likes or comments.
   */
  public boolean hasCommentsOrLikes() {
    // Returns true if at least one of the two lists has an entry.
    return ((this.likes != null && !this.likes.isEmpty()) || (this.comments != null && !this.comments.isEmpty()));
  }

  /**
   * @return Callers should check this before making the Likes And Comments Panel decision
   */
  public boolean isLikesAndCommentPanelVisible() {
    // The panel shows exactly when the summary text is non-empty, that is, when there is at least
    // one like or more than two comments.
    String likesandCommentDisplayText = getLikesandCommentDisplayText();
    return (likesandCommentDisplayText.length() > 0);
  }


  /**
   * @return Likes and Comment display Text
   */
  public String getLikesandCommentDisplayText() {
    // The likes part comes first, and the localized "and" is inserted only when both parts exist.
    // For example, 2 likes and 5 comments give "2 likes and 3 more comments", using the resource
    // strings.
    StringBuilder likeAndCommentTextBuilder = new StringBuilder();
    StringBuilder commentTextBuilder = new StringBuilder();
    String likeNumberDisplay = getLikesNumberDisplay();
    String commentNumberDisplay = getCommentNumberDisplay();
    if (likeNumberDisplay != null) {
      commentTextBuilder.append(likeNumberDisplay);
    }
    if (commentNumberDisplay != null) {
      if (commentTextBuilder.length() > 0) {
        commentTextBuilder.append(" ").append(WelreTorApplication.getInstance().getString(R.string.and)).append(" ");
      }
      commentTextBuilder.append(commentNumberDisplay);
    }
    likeAndCommentTextBuilder.append(commentTextBuilder.toString());

    return likeAndCommentTextBuilder.toString();
  }

  /**
   * Both created and type must be set, because both are dereferenced without null checks. The
   * method is synchronized on this item.
   */
  public synchronized ContentValues getContentValues(Gson gson) {
    ContentValues cv = new ContentValues();
    cv.put("activity_id", this.getActivityId());

    // A blank group id falls back to the activity id, so every stored row carries a group id.
    if(StringUtils.isNotBlank(this.getActivityGroupId())){
      cv.put("activity_group_id", this.getActivityGroupId());
    }
    else {
      cv.put("activity_group_id", this.getActivityId());
    }

    // Gson writes a null list as the text "null", and the cursor constructor parses that text back
    // to null.
    cv.put("call_to_action", gson.toJson(this.getCallToAction()));
    cv.put("created", this.getCreated().getTime());
    cv.put("mapping_id", this.getMappingId());

    // The target columns are written only when a target exists, which matches the constructor
    // rebuilding a target only from a non-blank target_id.
    if(this.getTarget() != null) {
      cv.put("target_description", this.getTarget().getDescription());
      cv.put("target_id", this.getTarget().getId());
      cv.put("target_image_url", this.getTarget().getImageUrl());
      cv.put("target_name", this.getTarget().getName());
      cv.put("target_data_type", this.getTarget().getDataType());
      cv.put("target_fact", this.getTarget().getFact());
      cv.put("target_fact_type", this.getTarget().getFactType());
      cv.put("target_item_type", this.getTarget().getItemType());
    }

    cv.put("type", this.getType().ordinal());
    cv.put("verb", this.getVerb());
    cv.put("activity_context", gson.toJson(this.getActivityContext()));
    cv.put("notes", this.getNotes());
    cv.put("is_promoted", this.isPromoted());

    // Only the first call-to-action decides this flag. For example, a list of [performed, not
    // performed] stores 1, and a null or empty list stores 0.
    int performedAction = 0;
    if(getCallToAction() != null && !getCallToAction().isEmpty()){
      CallToAction cta = getCallToAction().get(0);
      if(cta != null)
        performedAction = cta.isHasCurrentUserPerformedAction() ? 1 : 0;
    }
    cv.put("has_user_performed_current_action", performedAction);

    // Empty or null lists leave their key out of the values entirely instead of writing an empty
    // JSON array.
    if(this.getImages() != null && !this.getImages().isEmpty()) {
      cv.put("images", Image.createImageListJson(this.getImages(), gson));
    }
    if(this.getComments() != null && !this.getComments().isEmpty()) {
      cv.put("comments", CheckinComment.createCommentListJson(this.getComments(), gson));
    }
    if(this.getLikes() != null && !this.getLikes().isEmpty()) {
      cv.put("likes", LikeCheckIn.createLikeListJson(this.getLikes(), gson));
    }
    if(this.getAssociations() != null && !this.getAssociations().isEmpty()) {
      cv.put("checkin_associations", CheckInAssociations.createCheckinAssociationListJson(this.getAssociations(), gson));
    }
    if(this.getSource() != null) {
      // Only the user id is written here, even though the constructor reads the user's names and
      // image URL from other columns.
      cv.put("source_user_id", this.getSource().getId());
    }
    if(this.getMetadataTags()!=null && !this.getMetadataTags().isEmpty()){
      cv.put("metadatatags",MetadataTagListHelper.createMetadataTagListJson(this.getMetadataTags(),gson));
    }

    if(this.getTargetedOffers()!=null && !this.getTargetedOffers().isEmpty()){
      cv.put("offers",TargetedOffer.createTargetedOfferListJson(this.getTargetedOffers(),gson));
    }

    return cv;
  }

  public boolean isPromoted() {
    return isPromoted;
  }

  public void setPromoted(boolean isPromoted) {
    this.isPromoted = isPromoted;
  }


  public boolean isTargetedAd() {
    // A promoted item counts as a targeted ad unless its id begins with "PRM". For example, a
    // promoted "CHK-7" returns true, while "PRM-7" returns false.
    return isPromoted && StringUtils.isNotBlank(id) && !id.startsWith("PRM");
  }

  public boolean hasPhotoComment() {
    // Requires at least one image and notes that are not blank.
    return (getImages() != null && !getImages().isEmpty() && StringUtils.isNotBlank(getNotes()));

  }

  /**
   * The operations built by RemoteContentHandler are cast to ArrayList because applyBatch requires
   * one, so a list of any other type fails with ClassCastException. After the batch, observers of
   * this activity's URI are notified so they can reload it.
   */
  public void save(Context applicationContext) throws IOException, RemoteException, OperationApplicationException {
    ContentResolver contentResolver = applicationContext.getContentResolver();
    RemoteContentHandler remoteContentHandler = new RemoteContentHandler();
    // The provider authority comes from a string resource, so it must match the authority the
    // content provider is registered under.
    String mAuthority = applicationContext.getResources().getString(R.string.provider_authority);

    contentResolver.applyBatch(mAuthority, (ArrayList<ContentProviderOperation>) remoteContentHandler.parseActivityFeedItem(this));
    contentResolver.notifyChange(ActivityTable.buildbyActivityId(this.getActivityId()), null);
  }

  private String getCommentNumberDisplay() {
    String commentTextDisplay = null;
    // Text appears only once there are more than two comments. Exactly three comments give the
    // padded single "1 more comment" string, and n comments above three give (n - 2) followed by
    // the plural string, so 6 comments give "4 more comments".
    if ((comments != null && !comments.isEmpty()) && comments.size() > 2) {
      if (comments.size() == 3)
        commentTextDisplay = " " + WelreTorApplication.getInstance().getString(R.string._1_more_comment) + " ";
      else
        commentTextDisplay = (comments.size() - 2) + " " + WelreTorApplication.getInstance().getString(R.string.more_comments);
    }

    return commentTextDisplay;
  }
  private String getLikesNumberDisplay() {
    String likesTextDisplay = null;
    // One like uses the singular string with a leading space. Any larger count is prefixed with
    // its number, so 3 likes give "3 likes".
    if (likes != null && !likes.isEmpty()) {
      if (likes.size() == 1) {
        likesTextDisplay = " " + WelreTorApplication.getInstance().getString(R.string._1_like);
      } else {
        likesTextDisplay = likes.size() + " " + WelreTorApplication.getInstance().getString(R.string.likes);
      }
    }


    return likesTextDisplay;
  }

  /**
   * Offers are stored under the offers column and read back from column 32.
   */
  public List<TargetedOffer> getTargetedOffers() {
    return offers;
  }

  public void setTargetedOffers(List<TargetedOffer> offers) {
    this.offers = offers;
  }
}
