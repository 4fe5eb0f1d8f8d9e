/*
 * Shows a dialog that offers to unlock unlimited guide use, reached through the INSTANCE
 * singleton. showDialog inflates a custom view and starts two asynchronous requests. One asks the
 * trip database for the guide waypoint count to fill a usage label. The other asks the in-app
 * manager for a purchase token string to set up the buy button. After that it builds and shows the
 * dialog. A click on the buy button cancels the dialog through a shared reference and asks for
 * purchase verification, then hides the buy layout once the purchase is unlocked.
 */
package com.valsara.geotrack.activity.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsara.audioguide.model.InAppManager;
import com.valsara.audioguide.model.InAppManagerKt;
import com.valsara.geotrack.R;
import com.valsara.geotrack.trip.bdd.TripBddManagerKt;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class BuyGuideDialog {

    public static final BuyGuideDialog INSTANCE;

    @SuppressLint("InflateParams")
    public final void showDialog(final Context context, AlertStyle dialogType, String title, String whyMessage) {
        // Holds the dialog so the buy button can close it once it has been built
        final Ref.ObjectRef<SmartAlertDialog> dialogRef = new Ref.ObjectRef<>();
        // The reference stays null until the dialog is built at the end of showDialog, which is
        // why the click handler checks it for null before cancelling.
        dialogRef.element = null;
        View view = LayoutInflater.from(context).inflate(R.layout.buy_guide_dialog, null, false);
        // When whyMessage is null, the whyMsg view keeps whatever text the layout gives it.
        if (whyMessage != null) {
            ((TextView) view.findViewById(R.id.whyMsg)).setText((CharSequence) whyMessage);
        }

        // The usage label stays invisible until the count callback fills it, so no unformatted
        // text is ever shown.
        final TextView usedView = (TextView) view.findViewById(R.id.used);
        usedView.setVisibility(View.INVISIBLE);
        // The format is read once here, and the callback passes the integer count as its only
        // argument.
        final String useGuideFormat = context.getResources().getString(R.string.useGuideFormat);
        TripBddManagerKt.getTripBddManager(context).countGuideWaypointsAsync(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer usage) {
                this.setUsageText(usage);
                return Unit.INSTANCE;
            }

            private final void setUsageText(int usage) {
                usedView.setVisibility(View.VISIBLE);
                String usageText = String.format(Locale.getDefault(), useGuideFormat, usage);
                usedView.setText((CharSequence) usageText);
            }
        });

        final Button button = (Button) view.findViewById(R.id.btnBuyOption);
        final InAppManager inAppManager = InAppManagerKt.getInAppManager(context);
        // The button is hidden until fetchPurchaseToken answers, and it is shown again in both
        // branches of the callback.
        button.setVisibility(View.INVISIBLE);
        inAppManager.fetchPurchaseToken(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String buyOption) {
                this.updateBuyButton(buyOption);
                return Unit.INSTANCE;
            }

            private final void updateBuyButton(String buyOption) {
                // A null result means no purchase option, so the button shows the cantBuy text and
                // stays disabled with no click listener. Otherwise the returned string is placed
                // into buyUnlimitedFormat.
                if (buyOption == null) {
                    button.setText((CharSequence) context.getResources().getString(R.string.cantBuy));
                    button.setEnabled(false);
                } else {
                    String buyText = String.format(Locale.getDefault(), context.getResources().getString(R.string.buyUnlimitedFormat), buyOption);
                    button.setText((CharSequence) buyText);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The dialog is cancelled before verification starts, so the
                            // verification result arrives with the dialog already closed.
                            SmartAlertDialog buyDialog = dialogRef.element;
                            if (buyDialog != null) {
                                buyDialog.cancel();
                            }

                            inAppManager.verifyPurchase(new Function1<Boolean, Unit>() {
                                @Override
                                public Unit invoke(Boolean unlocked) {
                                    this.onUnlockResult(unlocked);
                                    return Unit.INSTANCE;
                                }

                                private final void onUnlockResult(boolean unlocked) {
                                    if (unlocked) {
                                        // The layout is looked up from the button's root view
                                        // instead of the inflated view kept in showDialog. It is
                                        // hidden only when verification reports true.
                                        View buyLayout = button.getRootView().findViewById(R.id.buyLayout);
                                        buyLayout.setVisibility(View.GONE);
                                    }

                                }
                            });
                        }
                    });
                }

                button.setVisibility(View.VISIBLE);
            }
        });
        // The dialog is assigned only after both requests have been started, and the click handler
        // reads the reference at click time instead of capturing it earlier.
        dialogRef.element = new SmartAlertDialog(context, dialogType, true, true, false)
                .setTitleText((CharSequence) title)
                .setCustomView(view).setNegativeButtonRes(R.string.close, null);
        dialogRef.element.show();
    }

    /**
     * The private constructor leaves the static INSTANCE as the only object of this class.
     */
    private BuyGuideDialog() {
    }

    static {
        INSTANCE = new BuyGuideDialog();
    }
}
