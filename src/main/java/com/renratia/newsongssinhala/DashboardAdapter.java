/*
 * Adapts the dashboard grid. Each view holder is inflated and filled by the provider's
 * ItemBindingUtils, and a click goes to the listener together with the holder. The item count is
 * read from that same ItemBindingUtils when the adapter is attached to a RecyclerView.
 */
package com.renratia.newsongssinhala;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's items: their views come from the binding provider, and a click goes to the
 * click listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
	private final ItemBindingProvider bindingProvider;
	private final ItemClickListener clickListener;
	private final String aspectRatio;
	/**
	 * Stays 0 until onAttachedToRecyclerView runs, so the adapter shows no items before it is
	 * attached.
	 */
	private int itemCount;

	public DashboardAdapter(ItemBindingProvider bindingProvider, ItemClickListener clickListener, String aspectRatio) {
		this.bindingProvider = bindingProvider;
		this.clickListener = clickListener;
		this.aspectRatio = aspectRatio;
		// Stable ids are the positions themselves, as getItemId shows, so item i always has id i.
		setHasStableIds(true);
	}

	@Override
	public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final BindingViewHolder holder = new BindingViewHolder(
				bindingProvider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
		// The holder is passed along so the listener can tell which item was clicked.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onItemClick(v, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(BindingViewHolder holder, int position) {
		bindingProvider.getItemBindingUtils().bind(holder.binding, position, aspectRatio);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		itemCount = bindingProvider.getItemBindingUtils().getItemCount(recyclerView.getContext());
	}
}
