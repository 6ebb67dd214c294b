/*
 * Binds a list of cards to a RecyclerView, showing each card's name and a Glide-loaded profile
 * image with a report button. Pressing report disables that button for one second, sets a left,
 * Normal-duration, accelerating swipe on the stack's layout manager when it is a
 * CardStackLayoutManager, calls swipe() on the stack view, and shows a warning toast. The adapter
 * reads the card list it was given, and the context must be an Activity for the toast cast.
 */
package com.belrelin.Cards;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrelin.R;
import com.belrelin.Util.ToastUtil;

import java.util.List;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardsViewHolders>{

    /**
     * Held by reference, so getItemCount and binding both read the caller's list directly.
     */
    private List<cards> cardList;
    Context context;
    private CardStackView cardStackView;
    private LayoutInflater inflater;

    public CardsAdapter(Context context, List<cards> cardList, CardStackView cardStackView) {
        this.inflater = LayoutInflater.from(context);
        this.cardList = cardList;
        this.context = context;
        this.cardStackView = cardStackView;
    }

    @Override
    public CardsViewHolders onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item, viewGroup, false);
        return new CardsViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(final CardsViewHolders holder, int position) {
        holder.mMatchName.setText(cardList.get(position).getName());

        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disable the button briefly to prevent repeated reports
                holder.reportButton.setEnabled(false);
                // A no-argument Handler posts to the current thread's looper, here the UI thread,
                // so the button is re-enabled there after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.reportButton.setEnabled(true);
                    }
                }, 1000);

                SwipeAnimationSetting setting = new SwipeAnimationSetting.Builder()
                        .setDirection(Direction.Left)
                        .setDuration(Duration.Normal.duration)
                        .setInterpolator(new AccelerateInterpolator())
                        .build();

                // If the layout manager is of another type, the setting is not applied and swipe()
                // still runs.
                if (cardStackView.getLayoutManager() instanceof CardStackLayoutManager) {
                    CardStackLayoutManager layoutManager = (CardStackLayoutManager) cardStackView.getLayoutManager();
                    layoutManager.setSwipeAnimationSetting(setting);
                }
                cardStackView.swipe();

                // The cast throws ClassCastException if the adapter was built with a non-Activity
                // context.
                ToastUtil.show((Activity) context, R.string.reported, "toast_warning");

            }
        });

        Glide.with(holder.mMatchImage.getContext())
                .load(cardList.get(position).getProfileImageUrl())
                .into(holder.mMatchImage);
    }

    @Override
    public int getItemCount() {
        return this.cardList.size();
    }

    /**
     * Looks up the name, image and report views once per inflated row, so binding does not search
     * the view tree again.
     */
    class CardsViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView mMatchId, mMatchName;
        public ImageView mMatchImage;
        public Button reportButton;

        public CardsViewHolders(View itemView) {
            super(itemView);

            mMatchName = itemView.findViewById(R.id.shortName);
            mMatchImage = itemView.findViewById(R.id.image);
            reportButton = itemView.findViewById(R.id.report_button);
        }

        @Override
        public void onClick(View view) {
        }
    }


}
