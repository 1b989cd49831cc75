package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactory;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.Pair2;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.core.PayTypes;

import java.util.ArrayList;

/**
 * Card-recharge page offering several card channels in a grid; picking a card switches sdkId and
 * reloads the amounts for that channel.
 */
public class MultiCardMissFragment extends SingleCardMissFragment {

    private GridView cardTypeGrid;
    private ArrayList<Pair2> cards;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Must run before channel and payImpl are looked up, because it picks the default sdkId they
        // are keyed on.
        buildCardList();

        channel = OrderManager.getOrder(sdkId);
        payImpl = PayImplFactory.create(getActivity(), sdkId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // On an expired page the superclass view is returned and the card grid is never set up.
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_multi_card"), container, false);
        // Input views are found before setupViews here, unlike the single-card page, so the fields
        // exist when the card grid builds.
        findInputViews();
        setupViews();

        return rootView;
    }

    /**
     * Collects the card channels whose order fits the account money; outside prod fits decides,
     * in prod fitsProd decides, so each channel is added at most once.
     */
    private void buildCardList() {
        boolean isProd = RechargeSettings.getInstance().isProd();
        String money = AccountManager.getInstance().getMoney();
        this.cards = new ArrayList<Pair2>();
        for (int i = 0, cardsCount = 0; i < PayTypes.CARD_CHANNELS.length; i++) {
            int channelKey = PayTypes.CARD_CHANNELS[i];
            RechargeOrder cardChannel = OrderManager.getOrder(channelKey);
            boolean isFit = !isProd && cardChannel != null && cardChannel.fits(money);
            if (isFit) {
                // cardsCount keeps the list in CARD_CHANNELS order; it always equals cards.size(),
                // so this acts as an append.
                cards.add(cardsCount++, new Pair2(channelKey, cardChannel.info.name));
            }
            boolean isProdCard = isProd && cardChannel != null && cardChannel.fitsProd(money);
            if (isProdCard) {
                cards.add(cardsCount++, new Pair2(channelKey, cardChannel.info.name));
            }
        }

        // At least one card.
        sdkId = this.cards.get(0).index; // default.
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        bindCardGrid();
    }

    protected void bindCardGrid() {
        if (null != cardTypeGrid) {
            // Clears the old grid's children when views are rebuilt so stale card items do not
            // stay in the layout.
            cardTypeGrid.removeAllViewsInLayout();
        }
        cardTypeGrid = (GridView) findView("card_type_gridview");
        cardTypeGrid.setAdapter(new CardAdapter());
    }

    /**
     * Grid adapter for the card list; selectedIndex marks the highlighted card and starts at the
     * position of the current sdkId.
     */
    private class CardAdapter extends BaseAdapter {

        private int selectedIndex;

        public CardAdapter() {
            // If sdkId matches no card, selectedIndex stays 0 and the first card is highlighted.
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).index == sdkId) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        getLayoutId("m4399_rec_item_card"), null);
            }

            TextView tv = (TextView) convertView.findViewById(getViewId("card_tv"));
            ImageView card = (ImageView) convertView.findViewById(getViewId("card_img"));
            tv.setText(cards.get(position).text);

            // show the selected card with style
            if (position == selectedIndex) {
                // Only sets selected and never clears it, so a recycled view can keep an earlier
                // highlight.
                card.setSelected(true);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // parent.getChildAt uses the adapter position as a child index, which only
                    // matches while every card item is on screen.
                    if (selectedIndex != position) {
                        // clear previous selected item's style
                        ImageView card = (ImageView) parent.getChildAt(selectedIndex)
                                .findViewById(getViewId("card_img"));
                        if (card != null) {
                            card.setSelected(false);
                        }
                    }

                    // add the selected card with style
                    ImageView selected = (ImageView) parent.getChildAt(position).findViewById(
                            getViewId("card_img"));
                    selected.setSelected(true);

                    // Must run before selectedIndex is updated; selectCard rebuilds the amount
                    // grid for the new channel.
                    selectCard(position);

                    selectedIndex = position;
                }
            });

            return convertView;
        }
    }

    /**
     * Switches to the chosen card channel, tells the host, then reloads order data and amounts for
     * that channel.
     */
    private void selectCard(int which) {
        sdkId = cards.get(which).index;
        host.onChannelChanged(sdkId);

        // Calls super.initData() directly, skipping any override of initData in this class.
        super.initData();
        initAmountGrid();
    }

    @Override
    protected void startPay() {
        super.startPay();
    }
}
