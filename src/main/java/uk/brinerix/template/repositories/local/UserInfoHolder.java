package uk.brinerix.template.repositories.local;

import uk.brinerix.template.models.dto.AccountInfoResponse;

/**
 * The user's account info as a getter and a setter, so that callers both set the property
 * userInfo and call setUserInfo.
 */
public interface UserInfoHolder {
    AccountInfoResponse.AccountData getUserInfo();

    void setUserInfo(AccountInfoResponse.AccountData userInfo);
}
