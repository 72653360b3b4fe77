/*
 * Supplies the concrete service objects that the ServiceProvider base class asks for through its
 * protected create methods, while the constructor hands the request executor and service info
 * unchanged to that base. Each override returns a fresh instance built with a no-argument
 * constructor, so none of these objects receives the executor or service info here.
 */
package me.welretor.api.impl.json;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.LeadBaseService;
import me.welretor.api.impl.base.ServiceInfo;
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

public class JsonServiceProvider extends ServiceProvider {

    /**
     * Both arguments go only to the superclass; this class keeps no fields of its own.
     */
    public JsonServiceProvider(RequestExecutor requestExecutor,ServiceInfo serviceInfo) {
        super(requestExecutor,serviceInfo);
    }


    /**
     * Every call builds a new SurveysV2Service; nothing in this class reuses an earlier one.
     */
    @Override
    protected SurveysV2Service createSurveyService() {
        return new SurveysV2Service();
    }

    /**
     * LeadBaseService comes from the impl.base package rather than the v2 services package used by
     * the other factories here.
     */
    @Override
    protected LeadBaseService createLeadBaseService() {
        return new LeadBaseService();
    }

    @Override
    protected AdminV2Service createAdminV2Service() {
        return new AdminV2Service();
    }

    /**
     * The object returned under createSocialV2Service is a MetadataTagsV2Service; changing the
     * type here changes what every caller of this factory receives.
     */
    @Override
    protected MetadataTagsV2Service createSocialV2Service() {
        return new MetadataTagsV2Service();
    }

    @Override
    protected CollateralService createCollateralService() {
        return new CollateralService();
    }

    @Override
    protected ProductService createProductService() {
        return new ProductService();
    }

    @Override
    protected RequestMeetingService createRequestMeetingService() {
        return new RequestMeetingService();
    }

    @Override
    protected UserV2Service createUserV2Service() {
        return new UserV2Service();
    }

    @Override
    protected ItemsV2Service createItemsV2Service() {
        return new ItemsV2Service();
    }

    @Override
    protected UtilitiesService createUtilitiesService() {
        return new UtilitiesService();
    }

    @Override
    protected NotificationService createNotificationService() {
        return new NotificationService();
    }

    @Override
    protected BoothV2Service createBoothV2Service() {
        return new BoothV2Service();
    }

    @Override
    protected RecommendationService createRecommendationService() {
        return new RecommendationService();
    }

    @Override
    protected TargetedOfferService createTargetedOfferService() {
        return new TargetedOfferService();
    }
}
