/*
 * Sends the v2 API's activity-feed calls: reading feed groups, the photo feed, single activities
 * and check-ins, and posting or deleting likes, comments, flags, check-ins and images. Each public
 * request method builds a URL from one of the path templates, picks a parser from the factory
 * methods, sets the method code and the caller's callback, then builds and executes an ApiRequest.
 * Results come back only through that callback. The feed-listing methods share
 * appendCountAndModifiedBefore for paging by date. The only fields are static constants, so calls
 * share no mutable state and each builds a fresh request and parser.
 */
package me.welretor.api.model.v2.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.impl.json.parsers.BaseSupplementalJsonParser;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.CheckinComment;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.PhotoFeed;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.util.ISO8601;

// Request method codes used below: 0 = GET, 1 = POST, 3 = DELETE
public class ActivityFeedV2ServiceImpl extends BaseService implements ActivityFeedV2Service {

	/**
	 * Path templates, relative to the v2 base URL; each %s is filled by the extra arguments given
	 * to createApiV2Url, in order.
	 */
	private static final String ACTIVITY_BASE_URL = "activities/";
	private static final String ACTIVITIES_FOR_USER_URL = "users/%s/activitygroups";
	private static final String ACTIVITIES_FOR_ITEM_URL = "items/%s/activitygroups";
	private static final String ACTIVITY_GROUPS_URL = "activitygroups/";
	private static final String ACTIVITY_ITEM_URL = "activities/%s";
	private static final String ACTIVITY_LIKE_URL = "activities/%s/likes";
	private static final String ACTIVITY_COMMENT_URL = "activities/%s/comments";
	/**
	 * Takes two ids: the activity id first, then the comment id, matching the argument order in
	 * deleteComment.
	 */
	private static final String ACTIVITY_COMMENT_DELETE_URL = "activities/%s/comments/%s";
	private static final String ACTIVITY_FLAG_URL = "activities/%s/flag";
	private static final String ACTIVITY_IMAGE_URL = "activities/%s/images";
	private static final String PHOTO_FEED_IMAGES = "images/activities";

	/**
	 * Page size sent with every photo-feed request, so each page asks for up to 50 images.
	 */
	private static final int NUMBER_OF_IMAGES_FOR_PHOTO_FEED = 50;

	/**
	 * Parses a feed response whose data is a list of groups; it is used by the user, hashtag and
	 * whole-feed listings.
	 */
	public BaseJsonParser<List<ActivityFeedGroup>> createActivityFeedGroupParser() {
		return new BaseJsonParser<List<ActivityFeedGroup>>() {

			@Override
			public ApiResponse<List<ActivityFeedGroup>> parse(InputStream responseStream) throws ResponseException {
				// The anonymous TypeToken subclass keeps the full generic type at runtime, which
				// Gson needs to build the nested list elements despite erasure.
				return parseJSONv2(responseStream, new TypeToken<ApiResponse<List<ActivityFeedGroup>>>() {
				}.getType());
			}
		};
	}

	public BaseJsonParser<List<PhotoFeed>> createPhotoFeedParser() {
		return new BaseJsonParser<List<PhotoFeed>>() {

			@Override
			public ApiResponse<List<PhotoFeed>> parse(InputStream responseStream) throws ResponseException {
				return parseJSONv2(responseStream, new TypeToken<ApiResponse<List<PhotoFeed>>>() {
				}.getType());
			}
		};
	}

	/**
	 * The response type carries a ShowupSupplementResponse alongside the group list, so this
	 * parser goes through the supplemental parseJson path rather than parseJSONv2.
	 */
	public BaseSupplementalJsonParser<List<ActivityFeedGroup>, ShowupSupplementResponse> createActivityFeedForItemParser() {
		return new BaseSupplementalJsonParser<List<ActivityFeedGroup>, ShowupSupplementResponse>() {

			@Override
			public SupplementalApiResponse<List<ActivityFeedGroup>, ShowupSupplementResponse> parse(InputStream responseStream) throws ResponseException {
				return parseJson(responseStream, new TypeToken<SupplementalApiResponse<List<ActivityFeedGroup>, ShowupSupplementResponse>>() {
				}.getType());
			}
		};
	}

	/**
	 * The TypeToken describes a list of items while the parser returns a single ActivityFeedItem,
	 * so parseJSONFirstV2 turns a list-shaped response into a one-value ApiResponse.
	 */
	public BaseJsonParser<ActivityFeedItem> createActivityFeedItemParser() {
		return new BaseJsonParser<ActivityFeedItem>() {

			@Override
			public ApiResponse<ActivityFeedItem> parse(InputStream responseStream) throws ResponseException {
				return parseJSONFirstV2(responseStream, new TypeToken<ApiResponse<List<ActivityFeedItem>>>() {
				}.getType());
			}
		};
	}

	public BaseJsonParser<Boolean> createFlagParser() {
		return new BaseJsonParser<Boolean>() {

			@Override
			public ApiResponse<Boolean> parse(InputStream responseStream) throws ResponseException {
				return parseJSONv2(responseStream, new TypeToken<ApiResponse<Boolean>>() {
				}.getType());
			}
		};
	}

	/**
	 * Same list-to-single pattern as the item parser: the response is read as a list of
	 * LikeCheckIn and one value is returned.
	 */
	public BaseJsonParser<LikeCheckIn> createLikeParser() {
		return new BaseJsonParser<LikeCheckIn>() {
			@Override
			public ApiResponse<LikeCheckIn> parse(InputStream responseStream) throws ResponseException {
				return parseJSONFirstV2(responseStream, new TypeToken<ApiResponse<List<LikeCheckIn>>>() {
				}.getType());
			}
		};
	}

	/**
	 * The response is still read as a list but typed Void, so the callback only learns success or
	 * failure, not a payload.
	 */
	public BaseJsonParser<Void> createDeleteLikeParser() {
		return new BaseJsonParser<Void>() {
			@Override
			public ApiResponse<Void> parse(InputStream responseStream) throws ResponseException {
				return parseJSONFirstV2(responseStream, new TypeToken<ApiResponse<List<Void>>>() {
				}.getType());
			}
		};
	}

	public BaseJsonParser<CheckinComment> createCommentParser() {
		return new BaseJsonParser<CheckinComment>() {
			@Override
			public ApiResponse<CheckinComment> parse(InputStream responseStream) throws ResponseException {
				return parseJSONFirstV2(responseStream, new TypeToken<ApiResponse<List<CheckinComment>>>() {
				}.getType());
			}
		};
	}

	/**
	 * Built the same way as the delete-like parser; the two are kept as separate factories even
	 * though their bodies match.
	 */
	public BaseJsonParser<Void> createDeleteCommentParser() {
		return new BaseJsonParser<Void>() {
			@Override
			public ApiResponse<Void> parse(InputStream responseStream) throws ResponseException {
				return parseJSONFirstV2(responseStream, new TypeToken<ApiResponse<List<Void>>>() {
				}.getType());
			}
		};
	}

	@Override
	public void getActivityGroups(Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
		// Without a date the URL only gets a count of 20, giving the newest groups; passing the
		// oldest date already shown fetches the next older batch.
		String url = createApiV2Url(ACTIVITY_GROUPS_URL);
		url = appendCountAndModifiedBefore(url, modifiedBefore);

		ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
				.setUrl(url)
				.setParser(createActivityFeedGroupParser())
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void getPhotoFeedImages(int page, NetworkRequestCallBack<List<PhotoFeed>> networkRequestCallBack) {
		// appendCountAndPage adds the fixed page size of 50 and the caller's page value.
		String url = createApiV2Url(PHOTO_FEED_IMAGES);
		url = appendCountAndPage(url, NUMBER_OF_IMAGES_FOR_PHOTO_FEED, page);

		ApiRequest<List<PhotoFeed>> apiRequest = new ApiRequestBuilder<List<PhotoFeed>>()
				.setUrl(url).setParser(createPhotoFeedParser())
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void getActivitiesForHashtag(String hashtag, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
		String url = createApiV2Url(ACTIVITY_GROUPS_URL, hashtag);
		// The hashtag goes in URL-encoded, after the base URL's existing query part, then the count
		// and date follow. Example: "<base>&hashtag=x&count=20".
		url = String.format(Locale.US, "%s&hashtag=%s", url, encode(hashtag));
		// The count and date are appended after the hashtag, so the final query has the hashtag,
		// then count, then modifiedBefore when a date is given.
		url = appendCountAndModifiedBefore(url, modifiedBefore);

		ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
				.setUrl(url)
				.setParser(createActivityFeedGroupParser())
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void getActivitiesForUser(String userId, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
		String url = createApiV2Url(ACTIVITIES_FOR_USER_URL, userId);
		url = appendCountAndModifiedBefore(url, modifiedBefore);

		ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
				.setUrl(url)
				.setParser(createActivityFeedGroupParser())
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void getActivitiesForItem(String itemId, Date modifiedBefore, NetworkRequestCallBack<List<ActivityFeedGroup>> networkRequestCallBack) {
		String url = createApiV2Url(ACTIVITIES_FOR_ITEM_URL, itemId);
		url = appendCountAndModifiedBefore(url, modifiedBefore);

		ApiRequest<List<ActivityFeedGroup>> apiRequest = new ApiRequestBuilder<List<ActivityFeedGroup>>()
				.setUrl(url)
				.setParser(createActivityFeedForItemParser())
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void getActivity(String itemId, NetworkRequestCallBack<ActivityFeedGroup> networkRequestCallBack) {
		// Shares its path with deleteCheckin; only the method code tells a read from a delete.
		String url = createApiV2Url(ACTIVITY_ITEM_URL, itemId);
		ApiRequest<ActivityFeedGroup> apiRequest = new ApiRequestBuilder<ActivityFeedGroup>()
				.setUrl(url)
				.setParser(BaseJsonParser.<ActivityFeedGroup>forType(new TypeToken<ApiResponse<ActivityFeedGroup>>() {
				}.getType()))
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setMethod(0)
				.build();
		apiRequest.execute();
	}

	@Override
	public void createLike(String activityId, NetworkRequestCallBack<LikeCheckIn> networkRequestCallBack) {
		// The activity is named only in the URL; the POST body is an empty JSON object.
		String url = createApiV2Url(ACTIVITY_LIKE_URL, activityId);

		ApiRequest<LikeCheckIn> apiRequest = new ApiRequestBuilder<LikeCheckIn>()
				.setUrl(url)
				.setMethod(1)
				.setBody("{}")
				.setParser(createLikeParser())
				.setNetworkRequestCallBack(networkRequestCallBack).build();

		apiRequest.execute();
	}

	@Override
	public void deleteLike(String activityId, NetworkRequestCallBack<Void> networkRequestCallBack) {
		// Uses the same path as createLike; the method code alone selects removing the like
		// instead of adding it.
		String url = createApiV2Url(ACTIVITY_LIKE_URL, activityId);

		ApiRequest<Void> apiActionRequest = new ApiRequestBuilder<Void>()
				.setUrl(url)
				.setMethod(3)
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createDeleteLikeParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void createComment(String activityId, CheckinComment comment, NetworkRequestCallBack<CheckinComment> networkRequestCallBack) {
		String url = createApiV2Url(ACTIVITY_COMMENT_URL, activityId);

		// The comment is serialized with the v2 serializer so its field names and date format
		// match what the v2 parsers expect on the way back.
		Gson gson = getV2JsonSerializer();
		String data = gson.toJson(comment);

		ApiRequest<CheckinComment> apiActionRequest = new ApiRequestBuilder<CheckinComment>()
				.setUrl(url)
				.setBody(data)
				.setMethod(1)
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createCommentParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void deleteComment(String activityId, String commentId, NetworkRequestCallBack<Void> networkRequestCallBack) {
		// The comment path nests the comment id under its activity, so both ids are required.
		String url = createApiV2Url(ACTIVITY_COMMENT_DELETE_URL, activityId, commentId);

		ApiRequest<Void> apiActionRequest = new ApiRequestBuilder<Void>()
				.setUrl(url)
				.setMethod(3)
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createDeleteCommentParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void deleteCheckin(String activityId, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack) {
		// The response is parsed with the same list-to-single item parser as createCheckin.
		String url = createApiV2Url(ACTIVITY_ITEM_URL, activityId);

		ApiRequest<ActivityFeedItem> apiActionRequest = new ApiRequestBuilder<ActivityFeedItem>()
				.setUrl(url)
				.setMethod(3)
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createActivityFeedItemParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void flagCheckin(String activityId, NetworkRequestCallBack<Boolean> networkRequestCallBack) {
		// Like createLike, the request carries an empty JSON object and the result is parsed as a
		// single Boolean.
		String url = createApiV2Url(ACTIVITY_FLAG_URL, activityId);

		ApiRequest<Boolean> apiActionRequest = new ApiRequestBuilder<Boolean>()
				.setUrl(url)
				.setMethod(1)
				.setBody("{}")
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createFlagParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void createCheckin(CheckinPost checkinPost, NetworkRequestCallBack<ActivityFeedItem> networkRequestCallBack) {
		// Posts to the bare activities path; the new check-in comes back through the callback as
		// one ActivityFeedItem.
		String url = createApiV2Url(ACTIVITY_BASE_URL);

		Gson gson = getV2JsonSerializer();
		String data = gson.toJson(checkinPost);
		ApiRequest<ActivityFeedItem> apiActionRequest = new ApiRequestBuilder<ActivityFeedItem>()
				.setUrl(url)
				.setMethod(1)
				.setBody(data)
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createActivityFeedItemParser())
				.build();

		apiActionRequest.execute();
	}

	@Override
	public void uploadImage(String checkinId, byte[] image, NetworkRequestCallBack<Image> networkRequestCallBack) {
		// The image path hangs off an existing check-in, so the check-in must be created first and
		// its id passed here.
		String url = createApiV2Url(ACTIVITY_IMAGE_URL, checkinId);

		ApiRequest<Image> apiActionRequest = new ApiRequestBuilder<Image>()
				.setUrl(url)
				.setMethod(1)
				.setBody(image)
				.setContentType("image/jpeg")
				.setNetworkRequestCallBack(networkRequestCallBack)
				.setParser(createImageParser())
				.build();

		apiActionRequest.execute();
	}

	/**
	 * Joins with "&" rather than "?", so it adds to whatever query the base URL already holds. The
	 * count is fixed at 20. With a date the result is "<url>&count=20&modifiedBefore=<ISO8601
	 * time>"; with null it is "<url>&count=20". Locale.US keeps the digits of %d ASCII on any
	 * device locale.
	 */
	private String appendCountAndModifiedBefore(String url, Date modifiedBefore) {
		if (modifiedBefore != null) {
			return String.format(Locale.US, "%s&count=%d&modifiedBefore=%s", url, 20,
					ISO8601.fromDate(modifiedBefore));
		} else {
			return String.format(Locale.US, "%s&count=%d", url, 20);
		}
	}
}
