/*
 * Shows the outcome of a withdraw request from three arguments: a SetToPayWrapper, the payout
 * account text and the estimated receive date in epoch millis. onCreateView formats the first data
 * entry's charged amount, then fills the screen as success or failure according to the wrapper's
 * isSuccess. The action button repeats that check: on success it opens the wallet, and on failure
 * it goes back.
 */
package eu.pridevik.client.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.api.model.answers.SetToPayWrapper;
import eu.pridevik.client.tools.AppDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WithdrawResultFragment extends Fragment{
    public static final String EXTRA_PAY = "extra_pay";
    public static final String EXTRA_CARD_INFO = "extra_card_info";
    public static final String EXTRA_RECEIVE_DATE= "extra_receive_date";
    MainActivity mainActivity;
    SetToPayWrapper setToPayWrapper;
    String cardInfo;
    long receiveDate;
    TextView tvWithdrawResult;
    TextView tvWithdrawSum;
    TextView tvAmount;
    TextView tvCard;
    TextView tvDate;
    TextView tvReceiveDate;
    TextView tvReceiveTip;
    TextView tvAction;
    long currentTripId;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The short dd.MM.yy form is used only inside the receive tip sentence; the other dates use
     * the full form above.
     */
    private SimpleDateFormat formatterDots = new SimpleDateFormat("dd.MM.yy");
    public static final String TAG = WithdrawResultFragment.class.getSimpleName();
    /**
     * WithdrawFragment builds the wrapper with exactly one data entry, and onCreateView and
     * showSuccessResult both rely on that through get(0).
     */
    public static WithdrawResultFragment newInstance(SetToPayWrapper setToPayWrapper, String cardInfo, long receiveDate) {

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PAY, setToPayWrapper);
        args.putString(EXTRA_CARD_INFO, cardInfo);
        args.putLong(EXTRA_RECEIVE_DATE, receiveDate);
        WithdrawResultFragment fragment = new WithdrawResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setToPayWrapper = (SetToPayWrapper) args.getSerializable(EXTRA_PAY);
        cardInfo = args.getString(EXTRA_CARD_INFO);
        receiveDate = args.getLong(EXTRA_RECEIVE_DATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_withdraw_result, container, false);
        initView(view);
        // The amount is shown in both branches; on failure only its colour changes.
        String sum = String.format("%.2f", setToPayWrapper.getData().get(0).getPointsCharged());
        tvWithdrawSum.setText(sum);
        if (setToPayWrapper.isSuccess()) {
            showSuccessResult();
        } else {
            showFailureResult();
        }
        return view;
    }

    public void showSuccessResult() {
        SetToPayWrapper.Data data = setToPayWrapper.getData().get(0);
        tvAmount.setText(getString(R.string.withdraw_result_euro_sum, data.getPointsCharged()));
        tvCard.setText(cardInfo);
        // The update timestamp becomes the transaction date, while the receive date comes from the
        // argument computed by the sender.
        String date = formatter.format(new Date(data.getUpdateTimestamp()));
        tvDate.setText(date);
        String receiveDate = formatter.format(new Date(this.receiveDate));
        tvReceiveDate.setText(receiveDate);
        String receiveTip = formatterDots.format(new Date(this.receiveDate));
        tvReceiveTip.setText(getString(R.string.withdraw_result_info, receiveTip));
        tvAction.setText(R.string.back_to_wallet);
    }

    /**
     * Hides the details, colours the result and sum red, clears the receive date, and turns the
     * action button into a retry.
     */
    public void showFailureResult() {
        tvWithdrawResult.setText(R.string.something_went_wrong);
        tvWithdrawResult.setTextColor(getResources().getColor(R.color.red_withdraw_error));
        tvWithdrawSum.setTextColor(getResources().getColor(R.color.red_withdraw_error));
        tvAmount.setVisibility(View.GONE);
        tvCard.setVisibility(View.GONE);
        tvDate.setVisibility(View.GONE);

        tvReceiveDate.setText(R.string.est_empty);

        tvReceiveTip.setVisibility(View.GONE);
        tvAction.setText(R.string.try_again);

    }

    private void initView(View view) {
        tvWithdrawResult = view.findViewById(R.id.tvWithdrawResult);
        tvWithdrawSum = view.findViewById(R.id.tvWithdrawSum);
        tvAmount = view.findViewById(R.id.tvAmount);
        tvCard = view.findViewById(R.id.tvCard);
        tvDate = view.findViewById(R.id.tvDate);
        tvReceiveDate = view.findViewById(R.id.tvReceiveDate);
        tvReceiveTip = view.findViewById(R.id.tvReceiveTip);
        tvAction = view.findViewById(R.id.tvAction);

        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Success opens WalletFragment; failure calls onBackPressed to leave this screen.
                if (setToPayWrapper.isSuccess()) {
                    mainActivity.navigateToFragment(WalletFragment.newInstance(), false);
                } else {
                    mainActivity.onBackPressed();
                }
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        currentTripId = AppDelegate.getInstance().getCurrentTripId(mainActivity).intValue();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails if the host is not MainActivity; the click handler uses this reference.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }
}
