/*
 * Holds one instance of each API service for the life of the provider. The constructor asks the
 * subclass's create hooks for each service in turn, passes each through init so it receives the
 * same serviceInfo argument, and stores it in a final field; the getters then hand out those same
 * instances. The activity feed service is the one built directly rather than through a hook, so a
 * subclass cannot replace it. The RequestExecutor is only kept and exposed by its getter; this
 * class does not hand it to the services.
 */
package me.welretor.api.impl;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.base.IBaseService;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.BoothV2Service;
import me.welretor.api.model.v2.services.CollateralService;
import me.welretor.api.model.v2.services.ItemsV2Service;
import me.welretor.api.model.v2.services.MetadataTagsV2Service;
import me.welretor.api.model.v2.services.NotificationService;
import me.welretor.api.model.v2.services.ProductService;
import me.welretor.api.model.v2.services.RecommendationService;
import me.welretor.api.model.v2.services.RequestMeetingService;
import me.welretor.api.model.v2.services.SurveysV2Service;
import me.welretor.api.model.v2.services.TargetedOfferService;
import me.welretor.api.model.v2.services.UserV2Service;
import me.welretor.api.model.v2.services.UtilitiesService;
import me.welretor.api.model.v2.services.impl.ActivityFeedV2ServiceImpl;

/**
 * Creates every service once, through the factory hooks of its subclass, and gives each the
 * service info that its URLs are built from.
 */
public abstract class ServiceProvider {

    private final RequestExecutor mRequestExecutor;
    private final SurveysV2Service mSurveysV2Service;
    private final LeadBaseService mLeadBaseService;
    private final AdminV2Service mAdminV2Service;
    private final MetadataTagsV2Service mMetadataTagsV2Service;
    private final CollateralService mCollateralService;
    private final ProductService mProductService;
    private final RequestMeetingService mRequestMeetingService;
    private final UserV2Service mUserV2Service;
    private final ItemsV2Service mItemsV2Service;
    private final UtilitiesService mUtilitiesService;
    private final NotificationService mNotificationService;
    private final BoothV2Service mBoothV2Service;
    private final RecommendationService mRecommendationService;
    private final TargetedOfferService mTargetedOfferService;
    /**
     * Typed as the concrete class because it is constructed here, while getActivityFeedV2Service
     * exposes it only as the ActivityFeedV2Service interface.
     */
    private final ActivityFeedV2ServiceImpl mActivityFeedV2Service;

    /**
     * The create hooks run inside this super constructor, before the subclass's own field
     * initializers and constructor body, so a hook that reads subclass fields sees them still null
     * or zero. Each hook is called once per provider, in the order listed, and must return a
     * non-null service, since init calls setServiceInfo on it at once.
     */
    public ServiceProvider(RequestExecutor requestExecutor, ServiceInfo serviceInfo) {
        mRequestExecutor = requestExecutor;
        mSurveysV2Service = init(createSurveyService(), serviceInfo);
        mLeadBaseService = init(createLeadBaseService(), serviceInfo);
        mAdminV2Service = init(createAdminV2Service(), serviceInfo);
        // The hook name and the field name differ here: createSocialV2Service is what supplies the
        // metadata tags service.
        mMetadataTagsV2Service = init(createSocialV2Service(), serviceInfo);
        mCollateralService = init(createCollateralService(), serviceInfo);
        mProductService = init(createProductService(), serviceInfo);
        mRequestMeetingService = init(createRequestMeetingService(), serviceInfo);
        mUserV2Service = init(createUserV2Service(), serviceInfo);
        mItemsV2Service = init(createItemsV2Service(), serviceInfo);
        mUtilitiesService = init(createUtilitiesService(), serviceInfo);
        mNotificationService = init(createNotificationService(), serviceInfo);
        mBoothV2Service = init(createBoothV2Service(), serviceInfo);
        mRecommendationService = init(createRecommendationService(), serviceInfo);
        mTargetedOfferService = init(createTargetedOfferService(), serviceInfo);
        // Built with new rather than through a hook, so this service is the same class whatever
        // the subclass is.
        mActivityFeedV2Service = init(new ActivityFeedV2ServiceImpl(), serviceInfo);
    }

    /**
     * Generic in S so the caller gets back the concrete type it passed in, which lets each
     * constructor line assign straight into a field of that service's type without a cast; it sets
     * the info and returns the very object it was given.
     */
    private static <S extends IBaseService> S init(S service, ServiceInfo serviceInfo) {
        service.setServiceInfo(serviceInfo);
        return service;
    }

    /**
     * Each create hook is called once, from the constructor; a subclass returns the implementation
     * it wants for that service.
     */
    protected abstract SurveysV2Service createSurveyService();

    protected abstract LeadBaseService createLeadBaseService();

    protected abstract AdminV2Service createAdminV2Service();

    protected abstract MetadataTagsV2Service createSocialV2Service();

    protected abstract CollateralService createCollateralService();

    protected abstract ProductService createProductService();

    protected abstract RequestMeetingService createRequestMeetingService();

    protected abstract UserV2Service createUserV2Service();

    protected abstract ItemsV2Service createItemsV2Service();

    protected abstract UtilitiesService createUtilitiesService();

    protected abstract NotificationService createNotificationService();

    protected abstract BoothV2Service createBoothV2Service();

    protected abstract RecommendationService createRecommendationService();

    protected abstract TargetedOfferService createTargetedOfferService();

    /**
     * The getters return the instances made in the constructor; the fields are final, so every
     * call on one provider yields the same object.
     */
    public RequestExecutor getRequestExecutor() {
        return mRequestExecutor;
    }

    public SurveysV2Service getSurveysV2Service() {
        return mSurveysV2Service;
    }

    public LeadBaseService getLeadBaseService() {
        return mLeadBaseService;
    }

    public AdminV2Service getAdminV2Service() {
        return mAdminV2Service;
    }

    public MetadataTagsV2Service getMetadataTagsV2Service() {
        return mMetadataTagsV2Service;
    }

    public CollateralService getCollateralService() {
        return mCollateralService;
    }

    public ProductService getProductService() {
        return mProductService;
    }

    public RequestMeetingService getRequestMeetingService() {
        return mRequestMeetingService;
    }

    public UserV2Service getUserV2Service() {
        return mUserV2Service;
    }

    public ItemsV2Service getItemsV2Service() {
        return mItemsV2Service;
    }

    public UtilitiesService getUtilitiesService() {
        return mUtilitiesService;
    }

    public NotificationService getNotificationService() {
        return mNotificationService;
    }

    public BoothV2Service getBoothV2Service() {
        return mBoothV2Service;
    }

    public RecommendationService getRecommendationService() {
        return mRecommendationService;
    }

    public TargetedOfferService getTargetedOfferService() {
        return mTargetedOfferService;
    }

    public ActivityFeedV2Service getActivityFeedV2Service() {
        return mActivityFeedV2Service;
    }
}
