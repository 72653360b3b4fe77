/*
 * Picks one of three card layouts for each agenda row on top of NestedAgendaAdapter.
 * getItemViewType turns each AgendaViewModel into a code from 0 to 2, and onCreateViewHolder
 * inflates the layout for that code. Every layout is wrapped in the same ViewHolder class.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;

import org.apache.commons.lang3.repacked.StringUtils;

public class MyAgendaAdapter extends NestedAgendaAdapter {

    public MyAgendaAdapter(Context context, Drawable bookmarkedDrawable, boolean hasMicrositeSessions, boolean showAddToMyAgenda) {
        super(context, bookmarkedDrawable, hasMicrositeSessions, showAddToMyAgenda);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder agendaViewHolder = null;
        View v = null;
        // Any other view type returns null; getItemViewType only produces 0, 1 and 2.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_agenda_card_layout, parent, false);
                agendaViewHolder = new ViewHolder(v);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_card_layout, parent, false);
                agendaViewHolder = new ViewHolder(v);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_section_header_layouts, parent, false);
                agendaViewHolder = new ViewHolder(v);
                break;
        }
        return agendaViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        AgendaViewModel agendaViewModel = mAgendaViewModels.get(position);

        final int itemType;

        // Example: an item with a blank parent id while micro sessions are on gives 1, the full
        // card. A child item with a parent id gives 0. A meeting row has a null item, so it also
        // gives 0.
        if (agendaViewModel.type == AgendaViewModel.DATE_TYPE) {
            itemType = 2;
        } else if (agendaViewModel.item != null && StringUtils.isBlank(agendaViewModel.item.getParentItemId()) && mHasMicroSessions) {
            itemType = 1;
        } else {
            itemType = 0;
        }

        return itemType;
    }
}
