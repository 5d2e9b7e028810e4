/*
 * Lets the user pick declarations whose client refund values are summed and sent in one request to
 * be paid out. The payout goes to the default card or, in one build flavor, to a WeChat id. The
 * declaration list comes in through the fragment arguments. The adapter reports each tick through
 * chooseItem, which updates choseDeclarations and calls calculateChosenDeclaration to redraw the
 * sum and the estimated receive date. Pressing withdraw with at least one selection runs
 * setDeclarationToPay, which posts the request and, on any server answer, opens
 * WithdrawResultFragment with a newly built wrapper, the card text and the receive date computed
 * here. mainActivity is set in onAttach and cleared in onDetach, so the async callbacks check it
 * before use.
 */
package eu.pridevik.client.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import eu.pridevik.client.BuildConfig;
import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.adapters.WithdrawAdapter;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.SetToPayWrapper;
import eu.pridevik.client.api.model.request.DeclarationRequest;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.interfaces.WithdrawChooseListener;
import eu.pridevik.client.model.Card;
import eu.pridevik.client.model.Declaration;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithdrawFragment extends Fragment implements View.OnClickListener, WithdrawChooseListener {
    public static final String EXTRA_DECLARATIONS = "extra_declarations";

    MainActivity mainActivity;
    RecyclerView rvDeclarations;
    TextView btnAddCard;
    WithdrawAdapter withdrawAdapter;
    TextView tvWithdrawDate, tvWithdraw, tvReceiveSum, tvBalance, tvWithdrawSum;
    LinearLayout llBack, llTripInfo, llNoCards;
    /**
     * Declarations currently ticked, in tick order. It is a field, not view state, so onResume can
     * mark them again after the view and adapter are recreated.
     */
    ArrayList<Declaration> choseDeclarations = new ArrayList<>();
    ArrayList<Declaration> allDeclarations = new ArrayList<>();
    long currentTripId;
    /**
     * Characters of the default card number after position 12. It stays empty when there is no
     * default card or its number has 12 or fewer characters, and that emptiness decides which
     * payout text is shown.
     */
    String cardNumberLastNumbers = "";
    int cardId;
    /**
     * Sum of the selected refunds. It is clamped to zero when negative, and it is sent to the
     * result screen as the charged amount.
     */
    float receivePointSum = 0f;
    /**
     * Epoch millis of the estimated receive date. It is only updated when the selected sum is
     * non-zero, so it keeps the last non-zero estimate and stays 0 if none was ever made.
     */
    long receiveDate = 0;
    String weChatId;
    String cardName;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy");

    public static WithdrawFragment newInstance(ArrayList<Declaration> allDeclarations) {

        Bundle args = new Bundle();
        // The list is stored as a Serializable argument so it survives fragment recreation;
        // onCreate casts it back.
        args.putSerializable(EXTRA_DECLARATIONS, allDeclarations);
        WithdrawFragment fragment = new WithdrawFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final static String TAG = WithdrawFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Assumes newInstance was used, because getArguments() returning null would throw here.
        allDeclarations = (ArrayList<Declaration>) args.getSerializable(EXTRA_DECLARATIONS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_withdraw, container, false);
        currentTripId = AppDelegate.getInstance().getCurrentTripId(mainActivity).intValue();
        initView(view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        rvDeclarations.setLayoutManager(linearLayoutManager);
        withdrawAdapter = new WithdrawAdapter(allDeclarations, getActivity(), this);
        rvDeclarations.setAdapter(withdrawAdapter);

        // Needs initView to have run first, since it writes to tvWithdrawDate and tvBalance.
        calculateBalance();

        ArrayList<Card> cards = AppDelegate.getInstance().getCards();
        // There is no break, so if several cards are flagged default, the last one in the list
        // supplies cardId, the number suffix and cardName.
        for (int i = 0; i < cards.size(); i++) {
            Log.d(TAG, "Card name " + cards.get(i).name + " card default " + cards.get(i).is_default + "card number " + cards.get(i).number);
            if (cards.get(i).is_default) {
                cardId = cards.get(i).id;
                String cardNumber = cards.get(i).number;
                // For a 16-character number, substring(12) yields its last 4 characters. Numbers
                // of 12 or fewer characters leave the suffix empty, which is then treated as
                // having no card.
                if (!TextUtils.isEmpty(cardNumber) && cardNumber.length() > 12) {
                    cardNumberLastNumbers = cards.get(i).number.substring(12, cards.get(i).number.length());
                }
                cardName = cards.get(i).name;
            }
        }

        boolean weChatDefault = AppDelegate.getInstance().isWeChatDefault(mainActivity);
        Log.d(TAG, "is we chat def " + weChatDefault);
        if (TextUtils.isEmpty(cardNumberLastNumbers)) {
            Log.d(TAG, "card empty ");
        }
        // The WeChat id is only read in the taxFree4uChina flavor, and only when no card suffix
        // was found and WeChat is the default.
        if (BuildConfig.FLAVOR.equals("taxFree4uChina")) {
            if (TextUtils.isEmpty(cardNumberLastNumbers) && AppDelegate.getInstance().isWeChatDefault(mainActivity)) {
                weChatId = AppDelegate.getInstance().getWeChatId(mainActivity);

                Log.d(TAG, "we chat id " + weChatId);
            }

        }

        // The initial text shows a zero sum, using the same branch choice as
        // calculateChosenDeclaration. With neither a card suffix nor a WeChat id, withdrawing is
        // disabled and the add-card prompt is shown.
        if (!TextUtils.isEmpty(cardNumberLastNumbers)) {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum, 0f, cardNumberLastNumbers)));
        } else if (!TextUtils.isEmpty(weChatId)) {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum_we_chat, 0f)));
        } else {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum_without_card, 0f)));
            btnAddCard.setVisibility(View.VISIBLE);
            tvWithdraw.setEnabled(false);
            llNoCards.setVisibility(View.VISIBLE);

        }
        return view;
    }

    /**
     * Adds up the client refund value of every declaration, skipping null values, and shows the
     * total with two decimals. The withdraw date shown here is always 30 days from today, before
     * any selection is made.
     */
    public void calculateBalance() {
        float totalBalance = 0f;
        for (Declaration declaration : allDeclarations) {
            if (declaration.getVatData().getClientRefundValue() != null) {
                totalBalance = totalBalance + declaration.getVatData().getClientRefundValue();
            }

        }

        Calendar inc = Calendar.getInstance();
        inc.add(Calendar.DAY_OF_MONTH, 30);
        String dateStr = formatter.format(inc.getTime());
        tvWithdrawDate.setText(getString(R.string.withdraw_date, dateStr));
        // String.format uses the default locale, so the decimal separator may be a comma.
        String sum = String.format("%.2f", totalBalance);
        tvBalance.setText(sum);
    }

    private void initView(View view) {
        rvDeclarations = view.findViewById(R.id.rvDeclarations);
        tvWithdraw = view.findViewById(R.id.tvWithdraw);
        tvReceiveSum = view.findViewById(R.id.tvReceiveSum);
        tvWithdraw = view.findViewById(R.id.tvWithdraw);
        tvWithdrawDate = view.findViewById(R.id.tvWithdrawDate);
        tvWithdrawSum = view.findViewById(R.id.tvWithdrawSum);
        tvBalance = view.findViewById(R.id.tvBalance);
        llTripInfo = view.findViewById(R.id.llTripInfo);
        llBack = view.findViewById(R.id.llBack);
        btnAddCard = view.findViewById(R.id.btnAddCard);
        llNoCards = view.findViewById(R.id.llNoCards);

        // All three clickable views route to onClick, which switches on the view id.
        llBack.setOnClickListener(this);
        tvWithdraw.setOnClickListener(this);
        btnAddCard.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        currentTripId = AppDelegate.getInstance().getCurrentTripId(mainActivity).intValue();
        Log.d(TAG, "choose declarations size " + choseDeclarations.size());
        // The adapter is rebuilt in onCreateView with nothing ticked, so the kept selection is
        // mapped back to positions in allDeclarations using equals. Chosen entries no longer in
        // the list are skipped.
        SparseBooleanArray array = new SparseBooleanArray();
        for (Declaration declaration : choseDeclarations) {
            if (allDeclarations.contains(declaration)) {
                int index = allDeclarations.indexOf(declaration);
                array.put(index, true);
            }
        }
        // When nothing matched, the adapter is left with its own initial state.
        if (array.size() > 0) {
            withdrawAdapter.setChosenArray(array);
        }

        // Recomputes the sum and date even when nothing is chosen, which resets the labels to the
        // empty state.
        calculateChosenDeclaration();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                mainActivity.onBackPressed();
                break;
            case R.id.tvWithdraw:
                // The request is only sent with at least one selection; otherwise a toast asks the
                // user to choose.
                if (choseDeclarations.size() > 0) {
                    setDeclarationToPay();
                } else {
                    Utils.showToast(mainActivity, R.string.need_to_choose_declaration);
                }

                break;
            case R.id.btnAddCard:
                mainActivity.navigateToFragment(CardsFragment.newInstance(), true);
                break;
        }
    }

    /**
     * Sums the client refund values of the chosen declarations, counting null values as nothing,
     * and writes the payout text. It then picks the estimated receive date from that sum.
     */
    public void calculateChosenDeclaration() {
        receivePointSum = 0f;
        for (Declaration declaration : choseDeclarations) {
            if (declaration.getVatData().getClientRefundValue() != null) {
                receivePointSum = receivePointSum + declaration.getVatData().getClientRefundValue();
            }
        }
        if (!TextUtils.isEmpty(cardNumberLastNumbers)) {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum, receivePointSum, cardNumberLastNumbers)));
        } else if (!TextUtils.isEmpty(weChatId)) {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum_we_chat, 0f)));
        } else {
            tvReceiveSum.setText(Html.fromHtml(getString(R.string.withdraw_sum_without_card, receivePointSum)));
            btnAddCard.setVisibility(View.VISIBLE);
        }

        // Clamping happens after the payout text is written, so that text can show a negative sum
        // while the date rule and tvWithdrawSum use zero.
        if (receivePointSum < 0) {
            receivePointSum = 0f;
        }

        Calendar inc = Calendar.getInstance();

        // Example: refunds of 15.50 and 8.00 give 23.50, which is above 20, so the date is 7 days
        // ahead; 15.50 alone gives 30 days.
        if (receivePointSum > 20) {
            inc.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            inc.add(Calendar.DAY_OF_MONTH, 30);
        }
        // For a zero sum the date label reads est_empty and receiveDate keeps its previous value.
        if (receivePointSum != 0) {
            this.receiveDate = inc.getTimeInMillis();
            String dateStr = formatter.format(inc.getTime());
            tvWithdrawDate.setText(getString(R.string.withdraw_date, dateStr));
        } else {
            tvWithdrawDate.setText(R.string.est_empty);
        }

        String sum = String.format("%.2f", receivePointSum);
        tvWithdrawSum.setText(sum);
    }

    /**
     * Builds one WithdrawToPay entry per chosen declaration, each carrying the same card value and
     * weChatId, either of which may be null. It posts them with the stored token.
     */
    public void setDeclarationToPay() {
        String cardNumber = null;
        // With a default card, the request carries the card id, not its number, as Base64 with
        // newlines stripped. Without one, cardNumber stays null.
        if (!TextUtils.isEmpty(cardName)) {
            Log.d(TAG, "cardIdStr " + cardId);
            String cardIdStr = String.valueOf(cardId);
            Log.d(TAG, "cardIdStr " + cardIdStr);
            cardNumber = Utils.encodeBase64(String.valueOf(cardId).trim()).replaceAll("\n", "");
            Log.d(TAG, "cardNumber " + cardNumber);
        }

        ArrayList<DeclarationRequest.WithdrawToPay> withdrawToPays = new ArrayList<>();
        for (Declaration declaration : choseDeclarations) {
            DeclarationRequest.WithdrawToPay withdrawToPay = new DeclarationRequest.WithdrawToPay(declaration.getDeclarationId(), cardNumber, weChatId);
            withdrawToPays.add(withdrawToPay);
        }
        DeclarationRequest declarationRequest = new DeclarationRequest(withdrawToPays);
        // The progress dialog is dismissed in both callbacks.
        mainActivity.showMyProgressDialog(getString(R.string._loading));
        Call<SetToPayWrapper> call = ApiClient.getClient().declarationsToPay(AppDelegate.getInstance().getToken(mainActivity),
                declarationRequest);
        call.enqueue(new Callback<SetToPayWrapper>() {
            @Override
            public void onResponse(Call<SetToPayWrapper> call, Response<SetToPayWrapper> response) {
                SetToPayWrapper setToPayWrapper = response.body();
                // The fragment may have detached before the answer; the user has left this screen.
                if (mainActivity == null) {
                    return;
                }
                mainActivity.dismissProgressDialog();
                // The result screen shows the card name plus the number suffix, or the WeChat
                // wallet label when there is no card name.
                String cardInfo;
                if (!TextUtils.isEmpty(cardName)) {
                    cardInfo = cardName + " " + cardNumberLastNumbers;
                } else {
                    cardInfo = getString(R.string.we_chat_wallet);
                }
                // A null body or an unsuccessful answer builds a new wrapper with status 1 and a
                // single entry holding the selected sum and the current time. Returning here skips
                // the declaration reload.
                if (setToPayWrapper == null || !setToPayWrapper.isSuccess()) {
                    Log.d(TAG, "not success");
                    SetToPayWrapper failureWrapper = new SetToPayWrapper();
                    failureWrapper.setStatus(1);
                    ArrayList<SetToPayWrapper.Data> data = new ArrayList<SetToPayWrapper.Data>();
                    data.add(new SetToPayWrapper.Data(String.valueOf(receivePointSum), new Date().getTime()));
                    failureWrapper.setData(data);
                    mainActivity.navigateToFragment(WithdrawResultFragment.newInstance(failureWrapper, cardInfo, receiveDate), true);
                    return;
                } else {
                    setToPayWrapper.setStatus(0);
                    // The result screen receives a new wrapper holding one entry with the selected
                    // sum and the current time, rather than the server's data.
                    SetToPayWrapper successWrapper = new SetToPayWrapper();
                    ArrayList<SetToPayWrapper.Data> data = new ArrayList<SetToPayWrapper.Data>();
                    data.add(new SetToPayWrapper.Data(String.valueOf(receivePointSum), new Date().getTime()));
                    successWrapper.setData(data);
                    mainActivity.navigateToFragment(WithdrawResultFragment.newInstance(successWrapper, cardInfo, receiveDate), true);
                }
                // Only reached on success; asks the activity to reload declarations.
                mainActivity.loadDeclarations(true);

            }

            @Override
            public void onFailure(Call<SetToPayWrapper> call, Throwable t) {
                t.printStackTrace();
                // A cancelled call shows nothing. Other failures show a no-network dialog, and
                // JSON parse errors are first logged with the request URL and the last JSON seen
                // by LoggingInterceptor.
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    }
                    SimpleAlertDialog dialog = null;
                    // Showing a dialog throws IllegalStateException once the activity has saved
                    // its state, so it is caught and only printed.
                    try {
                        dialog = SimpleAlertDialog.newInstance(null, getString(R.string.no_network));
                        if (mainActivity != null) {
                            dialog.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
                if (mainActivity != null) {
                    mainActivity.dismissProgressDialog();
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is not MainActivity.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach can detect it.
        mainActivity = null;
    }

    @Override
    public void chooseItem(int position, boolean isChecked) {
        Log.d(TAG, "choose item " + position);
        if (isChecked) {
            choseDeclarations.add(allDeclarations.get(position));
            calculateChosenDeclaration();
        } else {
            choseDeclarations.remove(allDeclarations.get(position));
            calculateChosenDeclaration();
        }
    }
}
