package uk.brinerix.template.callbacks;

import uk.brinerix.template.models.dto.Error;

/**
 * What a screen asks of the activity that holds it: the toolbar, the menu, the loading indicator,
 * errors and logout.
 */
public interface ActivityCallbacks {

    void onContentReady();

    void onLoadingError(Error error);

    void onSearchClicked();

    void clickOnMenu(int menuId);

    void selectMenu(int menuId);

    void setToolbarTitle(String title, String imageUrl, boolean showLogoNavigation, boolean showTitleOnScreen,
                         String contentDescription);

    void hideScreenTitle(boolean hide);

    void hideKeyboard();

    void setIsLoading(boolean isLoading);

    void handleLogout();

    void backToHome();

    void clearBackStack();
}
