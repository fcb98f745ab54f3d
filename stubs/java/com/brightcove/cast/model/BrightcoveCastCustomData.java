package com.brightcove.cast.model;

import android.content.Context;

import com.brightcove.player.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the video player SDK's cast custom data (packages com.brightcove.cast.*, which no
 * registry here serves): the account, application, ad configuration and watermarking token that
 * go to the cast receiver with a video, as JSON.
 */
public class BrightcoveCastCustomData {

    private final String accountId;
    private final String policyKey;
    private final String applicationId;
    private final String watermarkingToken;
    private final String adConfigId;

    private BrightcoveCastCustomData(Builder builder) {
        accountId = builder.accountId;
        policyKey = builder.policyKey;
        applicationId = builder.applicationId;
        watermarkingToken = builder.watermarkingToken;
        adConfigId = builder.adConfigId;
    }

    /** The custom data for the video: its id and the values above, the unset ones left out. */
    public JSONObject getCustomData(Video video) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("videoId", video == null ? null : video.getId());
            json.putOpt("accountId", accountId);
            json.putOpt("policyKey", policyKey);
            json.putOpt("applicationId", applicationId);
            json.putOpt("watermarkingToken", watermarkingToken);
            json.putOpt("adConfigId", adConfigId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static class Builder {

        private String accountId;
        private String policyKey;
        private String applicationId;
        private String watermarkingToken;
        private String adConfigId;

        public Builder(Context context) {
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setPolicyKey(String policyKey) {
            this.policyKey = policyKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setWatermarkingToken(String watermarkingToken) {
            this.watermarkingToken = watermarkingToken;
            return this;
        }

        public Builder setAdConfigId(String adConfigId) {
            this.adConfigId = adConfigId;
            return this;
        }

        public BrightcoveCastCustomData build() {
            return new BrightcoveCastCustomData(this);
        }
    }
}
