package uk.brinerix.multiplayerview;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Pair;
import uk.brinerix.analytics.models.AppIdentifiers;

/**
 * Shared by a screen and its player: what the player's analytics send so that playback resumes
 * on the user's other devices. The screen hands over the user's token and the application id,
 * where playback was started from, and the forensic watermarking token of the user's videos; the
 * player reads them.
 */
public class CrossDeviceResumeAnalyticsViewModel extends ViewModel {

    private final MutableLiveData<Pair<String, String>> analyticsParams = new MutableLiveData<>();
    private final MutableLiveData<AppIdentifiers> appIdentifiers = new MutableLiveData<>();
    private String forensicWMT;

    /** The user's token and the application id, as the player's analytics base parameters. */
    public void sendAnalytics(String userToken, String applicationId) {
        analyticsParams.setValue(new Pair<>(userToken, applicationId));
    }

    /** Where playback was started from, and where it leads. */
    public void sendAnalytics(AppIdentifiers identifiers) {
        appIdentifiers.setValue(identifiers);
    }

    public LiveData<Pair<String, String>> getAnalyticsParams() {
        return analyticsParams;
    }

    public LiveData<AppIdentifiers> getAppIdentifiers() {
        return appIdentifiers;
    }

    /** Set before the player is created, which adds it to each video it plays. */
    public String getForensicWMT() {
        return forensicWMT;
    }

    public void setForensicWMT(String forensicWMT) {
        this.forensicWMT = forensicWMT;
    }
}
