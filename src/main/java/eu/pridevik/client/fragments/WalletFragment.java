/*
 * Shows the unpaid declarations from AppDelegate with the sum of their refund values as a points
 * balance. showDeclarations rebuilds unpaidDeclarations and balance from AppDelegate, and onClick
 * passes them on: the withdraw screen gets the unpaid list, while the withdrawal history gets
 * every declaration together with the balance. onCreateView calls showDeclarations before
 * returning, so both fields are filled before any button can be tapped.
 */
package eu.pridevik.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.model.Declaration;
import eu.pridevik.client.tools.AppDelegate;

import java.util.ArrayList;

/**
 * The declarations of the current trip not yet paid and their points balance; leads to withdraw
 * and to the withdrawal history.
 */
public class WalletFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = WalletFragment.class.getSimpleName();

    MainActivity mainActivity;
    private TextView tvBalance;
    private ListView lvDeclarations;
    /**
     * Only declarations with isPaid false, in AppDelegate's order; rebuilt on each
     * showDeclarations call.
     */
    private ArrayList<Declaration> unpaidDeclarations;
    /**
     * Sum of the client refund values of the unpaid declarations, shown by tvBalance.
     */
    private float balance;

    public static WalletFragment newInstance() {
        return new WalletFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_wallet, container, false);
        tvBalance = view.findViewById(R.id.tvBalance);
        lvDeclarations = view.findViewById(R.id.lvDeclarations);
        view.findViewById(R.id.btnWithdraw).setOnClickListener(this);
        view.findViewById(R.id.btnWithdrawalHistory).setOnClickListener(this);
        showDeclarations();
        return view;
    }

    public void showDeclarations() {
        // Both values start afresh on every call, so calling it again does not count a declaration
        // twice.
        unpaidDeclarations = new ArrayList<>();
        balance = 0f;
        for (Declaration declaration : AppDelegate.getInstance().getDeclarations()) {
            if (!declaration.isPaid()) {
                unpaidDeclarations.add(declaration);
                // A declaration without a refund value is still listed but adds nothing: unpaid
                // refunds of 10.5, none and 4.25 give three rows and a balance of 14.75. Each
                // unpaid declaration needs vat_data, since getVatData is dereferenced.
                if (declaration.getVatData().getClientRefundValue() != null) {
                    balance += declaration.getVatData().getClientRefundValue();
                }
            }
        }
        // The balance goes in as a float format argument of points_balance.
        tvBalance.setText(getString(R.string.points_balance, balance));
        // Rows come from Declaration.toString, such as "#7 10.50".
        lvDeclarations.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_1, unpaidDeclarations));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWithdraw:
                // Hands over the same list object this fragment holds.
                mainActivity.navigateToFragment(WithdrawFragment.newInstance(unpaidDeclarations), true);
                break;
            case R.id.btnWithdrawalHistory:
                // Passes every declaration, paid ones included, along with the balance of the
                // unpaid ones only.
                mainActivity.navigateToFragment(WithdrawalHistoryFragment.newInstance(AppDelegate.getInstance().getDeclarations(), balance), true);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }
}
