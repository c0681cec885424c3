/*
 * Describes one recharge option, with currency, amount, coin count, type, id and an optional
 * nested ProfitBack. It is filled from a JSON object through parse and copied across components as
 * a Parcelable. Parceling writes the nested ProfitBack first and then the five strings, and the
 * private Parcel constructor reads them back in that order. toJson hands the whole object to
 * GsonTools for the reverse trip to JSON text.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.utils.GsonTools;

import org.json.JSONObject;

public class RechargeInfo implements Parcelable {
    public static final String BEAN_TYPE = "bean";
    public static final String POINT_TYPE = "point";
    private ProfitBack profitBack; //返利信息
    private String currency; //货币
    private String amount; //数量
    private String coins;
    private String type; //类目
    private String id; //id


    /**
     * The only public constructor, so every instance made outside the parcel path starts from
     * JSON. A null object leaves all fields null.
     */
    public RechargeInfo(JSONObject j) {
        this.parse(j);
    }

    /**
     * Used only through CREATOR. ProfitBack's class loader lets readParcelable rebuild the nested
     * object, and a null written by writeParcelable comes back as null.
     */
    private RechargeInfo(Parcel in) {
        profitBack = in.readParcelable(ProfitBack.class.getClassLoader());
        currency = in.readString();
        amount = in.readString();
        coins = in.readString();
        type = in.readString();
        id = in.readString();
    }

    public static final Creator<RechargeInfo> CREATOR = new Creator<RechargeInfo>() {
        @Override
        public RechargeInfo createFromParcel(Parcel in) {
            return new RechargeInfo(in);
        }

        @Override
        public RechargeInfo[] newArray(int size) {
            return new RechargeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profitBack, flags);
        dest.writeString(currency);
        dest.writeString(amount);
        dest.writeString(coins);
        dest.writeString(type);
        dest.writeString(id);
    }

    /**
     * It can be called again on an existing instance to refresh it. The string fields are always
     * overwritten, but profitBack is replaced only when the new JSON has a "profitBack" object, so
     * an earlier rebate survives a second parse that lacks one.
     */
    public void parse(JSONObject j) {
        if (j == null) return;
        currency = j.optString("currency");
        amount = j.optString("amount");
        coins = j.optString("coins");
        type = j.optString("type");
        id = j.optString("id");
        JSONObject jProfitBack = j.optJSONObject("profitBack");
        if (jProfitBack != null)
            profitBack = new ProfitBack(jProfitBack);
    }

    /**
     * Serialises through GsonTools rather than the JSON keys read by parse.
     */
    public String toJson() {
        return GsonTools.toJson(this);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProfitBack getProfitBack() {
        return profitBack;
    }

    public void setProfitBack(ProfitBack profitBack) {
        this.profitBack = profitBack;
    }
}
