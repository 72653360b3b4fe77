/*
 * Shows a list of TargetedOfferViewModel entries in a RecyclerView, each as a TargetedOfferCard
 * built from a TargetedOffer that wraps the entry. setData replaces the whole list and redraws
 * every row.
 */
package me.welretor.ui.targetedoffers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.TargetedOffer;
import me.welretor.ui.cards.TargetedOfferCard;

/**
 * One TargetedOfferCard an offer.
 */
public class TargetedOfferListAdapter extends RecyclerView.Adapter<TargetedOfferListAdapter.OfferHolder> {

    private Context mContext;
    private List<TargetedOfferViewModel> mTargetedOfferViewModelList = new ArrayList<>();

    public void setData(Context context, List<TargetedOfferViewModel> targetedOfferViewModelList) {
        mContext = context;
        // The adapter keeps the given list itself, so later changes to that list appear only after
        // another notify call.
        mTargetedOfferViewModelList = targetedOfferViewModelList;
        notifyDataSetChanged();
    }

    public List<TargetedOfferViewModel> getTargetedOfferViewModelList() {
        return mTargetedOfferViewModelList;
    }

    @Override
    public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cards use the context given to setData when there is one, and the parent's context
        // otherwise.
        TargetedOfferCard card = new TargetedOfferCard(mContext != null ? mContext : parent.getContext());
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each card is tagged with this view set for tracking.
        card.setTrackerViewSet("targetedOffersList");
        return new OfferHolder(card);
    }

    @Override
    public void onBindViewHolder(OfferHolder holder, int position) {
        holder.mCard.setData(new TargetedOffer(mTargetedOfferViewModelList.get(position)));
    }

    @Override
    public int getItemCount() {
        return mTargetedOfferViewModelList.size();
    }

    static class OfferHolder extends RecyclerView.ViewHolder {
        final TargetedOfferCard mCard;

        OfferHolder(TargetedOfferCard card) {
            super(card);
            mCard = card;
        }
    }
}
