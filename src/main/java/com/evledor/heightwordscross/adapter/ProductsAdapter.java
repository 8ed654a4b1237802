/*
 * Builds the store list, where row 0 offers a rewarded video worth a configured coin amount and
 * the other rows show coin products with a localized description, image, price and availability
 * overlay. Tapping a row either plays the video ad or starts an in-app purchase through the
 * activity's billing object. Success calls the player's pay with the negated amount and records
 * the state, and purchases also report revenue to Adjust. A failed purchase queries the inventory
 * and consumes that product so the buyer can retry. The player, config and billing objects are all
 * reached through the activity.
 */
package com.evledor.heightwordscross.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.R;
import com.evledor.heightwordscross.model.Product;
import com.evledor.heightwordscross.useful.Ad;
import com.evledor.heightwordscross.useful.EasyAdri.JavaHelpers;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;
import com.evledor.heightwordscross.useful.billingHelpers.IabHelper;
import com.evledor.heightwordscross.useful.billingHelpers.IabResult;
import com.evledor.heightwordscross.useful.billingHelpers.Inventory;
import com.evledor.heightwordscross.useful.billingHelpers.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * In the store list, row 0 is the rewarded-video offer and rows 1 and up show
 * products[position - 1].
 */
public class ProductsAdapter extends BaseAdapter {
    MainActivity mActivity;
    private ArrayList<Product> products;

    public ProductsAdapter(MainActivity activity, ArrayList<Product> products) {
        this.mActivity = activity;
        this.products = products;
    }

    public int getCount() {
        // One extra row holds the video offer, so three products give a count of four.
        return products.size() + 1;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }


    private void setPieceAmount(TextView tv, int amount) {
        // Formats the coin amount with the coin_cost_format string under the device locale, so
        // number formatting follows the user's settings.
        tv.setText(String.format(Locale.getDefault(), mActivity.getString(R.string.coin_cost_format), amount));
    }

    private void setDescription(TextView tv, String desc) {
        // A null description hides the text view instead of leaving empty text; the VISIBLE branch
        // restores reused cells that were hidden before.
        if (desc == null) tv.setVisibility(View.GONE);
        else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(desc);
        }
    }

    private void setImage(ImageView iv, int imageId) {
        iv.setImageDrawable(iv.getResources().getDrawable(imageId));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reused cells keep their earlier state, so the steps below reset the price, video,
        // overlay and click listener for every row.
        if (convertView == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.product_cell, parent, false);
        } else {
            view = convertView;
        }
        TextView name = view.findViewById(R.id.name);
        TextView description = view.findViewById(R.id.description);

        View priceBackground = view.findViewById(R.id.price);
        priceBackground.setVisibility(View.VISIBLE);

        View videoBackground = view.findViewById(R.id.video);
        videoBackground.setVisibility(View.INVISIBLE);

        View unavailableBackground = view.findViewById(R.id.white_overlay);
        unavailableBackground.setVisibility(View.GONE);
        ImageView product_image = view.findViewById(R.id.product_image);
        View noadpicture = view.findViewById(R.id.no_ad_pic);
        if (position == 0) {
            // The video row uses the configured reward as its title and always hides the no-ad
            // picture.
            setPieceAmount(name, mActivity.mConfig.store_rewarded_video_reward);
            noadpicture.setVisibility(View.GONE);
            String desc = mActivity.getString(R.string.store_rewarded_video_details);
            // Once a video has been watched today, the row gets the overlay and the unavailable
            // text, and its click listener is cleared so taps do nothing.
            if (mActivity.mPlayer.hasWatchedVideoToday()) {
                unavailableBackground.setVisibility(View.VISIBLE);
                desc = mActivity.getString(R.string.store_no_reward_video_available);
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After a successful ad, pay is called with the reward negated and the
                        // video badge's center as location, the watch is recorded, and the list is
                        // refreshed so this row redraws through the watched-today branch; an ad
                        // failure is only logged.
                        Ad.rewardVideo(mActivity).thenOnUI(mActivity, nothing -> {
                            mActivity.mPlayer.pay(-mActivity.mConfig.store_rewarded_video_reward, Useful.getLocationCenter(videoBackground));
                            mActivity.mPlayer.setWatchedVideo();
                            ProductsAdapter.this.notifyDataSetChanged();
                            return null;
                        }).fail(e -> Log.d("robin", "rewarded didn't work for some reason " + e.toString()));
                    }
                });
            }
            setDescription(description, desc);

            // On row 0 the price badge gives way to the video badge.
            priceBackground.setVisibility(View.INVISIBLE);
            videoBackground.setVisibility(View.VISIBLE);

            setImage(product_image, R.drawable.product_coinpack);
        } else {
            final Product product = products.get(position - 1);
            // The no-ad picture shows on product rows from position 4 on, meaning product index 3
            // and beyond, and is made invisible, still taking space, on rows 1 to 3.
            noadpicture.setVisibility(position >= 4 ? View.VISIBLE : View.INVISIBLE);
            setPieceAmount(name, product.count);
            // The description is looked up under the current locale key first and then under
            // "default"; setDescription is called only when one of them is found.
            if (product.description != null) {
                String str = product.description.get(Useful.getLocale());
                if (str == null) str = product.description.get("default");
                if (str != null)
                    setDescription(description, str);
            } else
                setDescription(description, null);
            // Image names not matched below fall back to the coin pack drawable.
            int productId = R.drawable.product_coinpack;
            switch (product.imageName) {
                case "Product-PackPremium":
                    productId = R.drawable.product_pack_premium;
                    break;
                case "Product-PackVIP":
                    productId = R.drawable.product_pack_vip;
                    break;
                case "Product-MaxiCoinPack":
                    productId = R.drawable.product_maxicoinpack;
                    break;
            }
            setImage(product_image, productId);

            videoBackground.setVisibility(View.GONE);
            TextView price = view.findViewById(R.id.price);
            price.setText(product.price);
            price.setVisibility(View.VISIBLE);
            // Unavailable products show the overlay, hide the price and lose their click listener.
            if (!product.available) {
                unavailableBackground.setVisibility(View.VISIBLE);
                price.setVisibility(View.GONE);
                view.setOnClickListener(null);
            } else
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops the last character of the product id to get a base name; only that
                        // base name is compared to tell whether this is the premium pack.
                        String name = product.id.substring(0, product.id.length() - 1);
                        // buyThing gets false as its second argument only for the premium pack and
                        // true for every other product; a true value in the callback takes the
                        // success branch.
                        mActivity.mBilling.buyThing(product.id, !name.equals("new.tv.evledor.crosswords.packpremium"), new JavaHelpers.CallBackWithArg<Boolean>() {
                            @Override
                            public void call(Boolean arg) {
                                if (arg) {
                                    // Coins go through pay with the count negated, the paid state
                                    // is saved, and revenue is tracked as price micros divided by
                                    // one million, e.g. 1990000 micros become 1.99 in the
                                    // product's currency code.
                                    mActivity.mPlayer.pay(-product.count, Useful.getLocationCenter(price));
                                    mActivity.mPlayer.savePaid();
                                    AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
                                    event.setRevenue(product.price_amount_micros / 1000000f, product.price_currency_code);
                                    Adjust.trackEvent(event);

                                    // Buying the premium pack also turns ads off in the config.
                                    if (name.equals("new.tv.evledor.crosswords.packpremium")) mActivity.mConfig.disableAd();
                                } else {
                                    // On failure the inventory is queried for this one product id;
                                    // a null inventory ends in a toast, otherwise the purchase
                                    // held for that id is consumed.
                                    mActivity.mBilling.queryInventory(new ArrayList<>(Arrays.asList(product.id)), new JavaHelpers.CallBackWithArg<Inventory>() {
                                        @Override
                                        public void call(Inventory inventory) {
                                            if (inventory == null)
                                                Toast.makeText(mActivity, "Purchase can't be done", Toast.LENGTH_SHORT).show();
                                            else {
                                                // consumeAsync throws IabAsyncInProgressException
                                                // when another billing operation is still running,
                                                // and that case is reported with its own toast.
                                                try {
                                                    mActivity.mBilling.mHelper.consumeAsync(inventory.getPurchase(product.id), new IabHelper.OnConsumeFinishedListener() {
                                                        @Override
                                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                            // The retry toast is shown whatever the consume
                                                            // result is.
                                                            Toast.makeText(mActivity, "Please try the purchase again", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } catch (IabHelper.IabAsyncInProgressException e) {
                                                    Toast.makeText(mActivity, "Purchase is impossible please try again ", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
        }
        return view;
    }

}
