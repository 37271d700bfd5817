/*
 * Lists the accounts by name. A tap switches UserProvider to the account at that position, records
 * an "account_change" event tagged with the report source, closes the dialog and then calls the
 * listener. Cancel only dismisses, without calling the listener.
 */
package com.mivaria.operate.account.accountslector;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;

/**
 * The signed-in user's accounts: the one picked becomes the account in use, then the listener
 * hears of it.
 */
public class AccountChangeDialog extends BaseAccountsSelectorDialog {

    public interface OnAccountSelectedListener {
        void onSelected(UserInfoEntity account);
    }

    /**
     * Empty until setReportSource is called. Set it before a tap, because the value is copied into
     * the shared event attribute at tap time.
     */
    private String reportSource = "";

    public AccountChangeDialog(Context context, String token, PlatformUserInfoEntity platformUser,
                               AccountsEntity accounts, OnAccountSelectedListener listener) {
        super(context);
        setTitle(Res.getString(Res.string("thee_ope_account_change_title"), platformUser.nick));
        // Positions in names match positions in accounts.accounts, so the tapped position picks
        // out the same account.
        String[] names = new String[accounts.accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.accounts.get(i).getAccount();
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            UserInfoEntity picked = accounts.accounts.get(position);
            OperateProvider.getInstance().getUserProvider().switchUser(picked);
            // The source goes into a static attribute just before the report, so the event carries
            // this dialog's source.
            EventId.EventAttribute.reportSource = reportSource;
            EventReport.report("account_change");
            // dismiss runs before the listener, so the listener already sees the dialog closed.
            dismiss();
            listener.onSelected(picked);
        });
        setView(list);
        setButton(BUTTON_NEGATIVE, Res.getString(Res.string("thee_action_cancel")), (dialog, which) -> dismiss());
    }

    public void setReportSource(String reportSource) {
        this.reportSource = reportSource;
    }
}
