/*
 * Lists the declarations passed in its arguments with WithdrawalHistoryAdapter and shows a points
 * balance that the caller computed and passed alongside. An empty list hides the RecyclerView and
 * shows the no-transaction text instead. The only button goes back through the host activity.
 */
package eu.pridevik.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.adapters.WithdrawalHistoryAdapter;
import eu.pridevik.client.model.Declaration;

import java.util.ArrayList;

public class WithdrawalHistoryFragment extends Fragment implements View.OnClickListener {
    public static final String EXTRA_DECLARATIONS = "extra_declarations";
    public static final String EXTRA_TOTAL_BALANCE = "extra_total_balance";


    MainActivity mainActivity;
    RecyclerView rvDeclarations;
    ArrayList<Declaration> allDeclarations = new ArrayList<>();
    TextView tvBalance;
    TextView btnBackToWallet;
    float totalBalance;
    TextView tvNoTransaction;
    /**
     * Both values go into the Bundle so they survive recreation. onCreate reads them back and
     * assumes this factory was used.
     */
    public static WithdrawalHistoryFragment newInstance(ArrayList<Declaration> allDeclarations, float totalBalance) {

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DECLARATIONS, allDeclarations);
        args.putFloat(EXTRA_TOTAL_BALANCE, totalBalance);
        WithdrawalHistoryFragment fragment = new WithdrawalHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final static String TAG = WithdrawalHistoryFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        allDeclarations = (ArrayList<Declaration>) args.getSerializable(EXTRA_DECLARATIONS);
        totalBalance = args.getFloat(EXTRA_TOTAL_BALANCE);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_withdrawal_history, container, false);

        initView(view);
        // The layout manager and adapter are only attached for a non-empty list.
        if (allDeclarations.size() > 0) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
            rvDeclarations.setLayoutManager(linearLayoutManager);
            WithdrawalHistoryAdapter adapter = new WithdrawalHistoryAdapter(allDeclarations, getActivity());

            rvDeclarations.setAdapter(adapter);
        } else {
            rvDeclarations.setVisibility(View.GONE);
            tvNoTransaction.setVisibility(View.VISIBLE);
        }
        // The balance is not recomputed from the declarations; it is whatever value the caller
        // passed.
        tvBalance.setText(getString(R.string.points_balance, totalBalance));
        return view;
    }


    private void initView(View view) {
        rvDeclarations = view.findViewById(R.id.rvDeclarations);
        tvBalance = view.findViewById(R.id.tvBalance);
        tvNoTransaction = view.findViewById(R.id.tvNoTransaction);
        btnBackToWallet = view.findViewById(R.id.btnBackToWallet);
        btnBackToWallet.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackToWallet:
                mainActivity.onBackPressed();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity is not MainActivity; onClick uses this
        // reference.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the activity afterwards.
        mainActivity = null;
    }
}
