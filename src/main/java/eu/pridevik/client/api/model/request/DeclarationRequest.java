package eu.pridevik.client.api.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of wallet/to_pay: the declarations to pay, each to a card (Base64 id) or a WeChat wallet.
 */
public class DeclarationRequest {
    private ArrayList<WithdrawToPay> declarations;

    public DeclarationRequest(ArrayList<WithdrawToPay> declarations) {
        this.declarations = declarations;
    }

    public static class WithdrawToPay {
        @SerializedName("declaration_id")
        private int declarationId;
        @SerializedName("card_id")
        private String cardId;
        @SerializedName("wechat_id")
        private String weChatId;

        public WithdrawToPay(int declarationId, String cardId, String weChatId) {
            this.declarationId = declarationId;
            this.cardId = cardId;
            this.weChatId = weChatId;
        }
    }
}
