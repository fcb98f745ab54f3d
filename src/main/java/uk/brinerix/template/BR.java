/*
 * Holds the integer ids that the data-binding layer uses to name layout variables and bindable
 * properties, so that setVariable and change notifications can refer to a property by number.
 * Every member is a static final int, so Java copies each value into the classes that use it when
 * they are compiled. A renumbering therefore reaches those classes only once they are rebuilt.
 */
package uk.brinerix.template;

/**
 * Integer ids for data-binding variables and bindable properties, one per name. Apart from _all at
 * 0, ids run from 1 in ASCII order of the names, so inserting a name shifts every id after it;
 * names added later follow the last one instead. Compare against these constants, not against
 * stored literal numbers.
 */
public class BR {
  /**
   * Used as the property id in a change notification, zero stands for every bindable property at
   * once rather than a single named one.
   */
  public static final int _all = 0;

  /**
   * The first named id is 1. Ids are contiguous up to loadLimitedContent at 265, giving 266 ids in all.
   */
  public static final int aboutAppText = 1;

  /**
   * accessibilityIDs follows aboutAppText because their second letters compare as b before c.
   */
  public static final int accessibilityIDs = 2;

  public static final int account = 3;

  public static final int accountAssetInfoResponse = 4;

  public static final int action = 5;

  public static final int activeLabel = 6;

  public static final int actor = 7;

  public static final int actorTitle = 8;

  public static final int actorsText = 9;

  public static final int addressText = 10;

  public static final int agreeTermsText = 11;

  public static final int api = 12;

  public static final int appVideoFeaturesView = 13;

  public static final int areDownloadsEnabled = 14;

  /**
   * asset (15) comes before assetDirection, assetId and assetResponse, since a name that is a
   * prefix of another sorts first; the three then follow D, I, R.
   */
  public static final int asset = 15;

  public static final int assetDirection = 16;

  public static final int assetId = 17;

  public static final int assetResponse = 18;

  /**
   * associatedIDErrorText precedes associatedIDText because uppercase E (0x45) sorts below
   * uppercase T (0x54).
   */
  public static final int associatedIDErrorText = 19;

  public static final int associatedIDText = 20;

  public static final int audioText = 21;

  public static final int avatar = 22;

  public static final int back = 23;

  public static final int backIconContentDescription = 24;

  public static final int birthDateText = 25;

  public static final int bookmarkText = 26;

  public static final int boughtText = 27;

  public static final int browseText = 28;

  public static final int build = 29;

  public static final int button = 30;

  public static final int buttonIcon = 31;

  public static final int buttonLabel = 32;

  public static final int buttonText = 33;

  public static final int cancel = 34;

  public static final int cancelText = 35;

  public static final int changeButtonText = 36;

  public static final int changeImageText = 37;

  public static final int changeLanguageText = 38;

  /**
   * changePasswordButtonText (39) comes before changePinText (40) because a sorts below i.
   */
  public static final int changePasswordButtonText = 39;

  public static final int changePinText = 40;

  public static final int channelDataListViewModel = 41;

  public static final int channelName = 42;

  public static final int channelNumber = 43;

  public static final int channelsText = 44;

  public static final int clickListener = 45;

  public static final int clientWebsite = 46;

  public static final int closeIcon = 47;

  public static final int closeVisibility = 48;

  public static final int conditionalButtonsClickListener = 49;

  public static final int confirm = 50;

  public static final int confirmPasswordText = 51;

  public static final int confirmText = 52;

  public static final int content = 53;

  public static final int contentViewModel = 54;

  public static final int contents = 55;

  public static final int createText = 56;

  public static final int currentLabel = 57;

  public static final int customProductType = 58;

  public static final int defaultAssetDescription = 59;

  public static final int deleteProfileText = 60;

  public static final int description = 61;

  public static final int detailsBaseFragment = 62;

  public static final int detailsFragment = 63;

  public static final int device = 64;

  public static final int deviceId = 65;

  public static final int deviceListFull = 66;

  public static final int director = 67;

  public static final int directorTitle = 68;

  public static final int directorsText = 69;

  public static final int doneText = 70;

  public static final int dontHaveAccountText = 71;

  public static final int downloadLayoutStatusHandler = 72;

  public static final int downloadsText = 73;

  public static final int duration = 74;

  public static final int emailErrorText = 75;

  public static final int emailText = 76;

  /**
   * email_error follows emailText because underscore (0x5F) sorts above every uppercase letter,
   * and T is 0x54.
   */
  public static final int email_error = 77;

  public static final int email_label = 78;

  public static final int enterPasswordText = 79;

  public static final int enterYourCredentialsText = 80;

  /**
   * epgTabletViewModel (81) precedes epgViewModel (82) because T sorts below V.
   */
  public static final int epgTabletViewModel = 81;

  public static final int epgViewModel = 82;

  public static final int episode = 83;

  public static final int episodesClickListener = 84;

  public static final int episodesText = 85;

  public static final int errorText = 86;

  public static final int favouriteText = 87;

  /**
   * favouritesStr follows favouriteText because uppercase T (0x54) is below lowercase s (0x73);
   * every uppercase letter sorts below every lowercase one.
   */
  public static final int favouritesStr = 88;

  public static final int femaleText = 89;

  public static final int forgotPasswordText = 90;

  public static final int fullscreen = 91;

  public static final int genresItemViewModel = 92;

  public static final int genresText = 93;

  public static final int goToStore = 94;

  public static final int hasHeader = 95;

  public static final int hasTrailer = 96;

  public static final int hideTrailer = 97;

  public static final int imageParams = 98;

  public static final int imageUrl = 99;

  public static final int infoButtonLabel = 100;

  public static final int insertPinText = 101;

  /**
   * The is- names form one block from 102 to 116, ordered by the letter after is, from A through
   * U.
   */
  public static final int isAdvancedSearch = 102;

  public static final int isBottomElement = 103;

  public static final int isEntitled = 104;

  public static final int isExpanded = 105;

  public static final int isFirstTimeLoad = 106;

  public static final int isFromViewAll = 107;

  public static final int isInsideTitle = 108;

  public static final int isLive = 109;

  public static final int isLoading = 110;

  public static final int isPriceAvailable = 111;

  public static final int isRegister = 112;

  public static final int isSelectableMode = 113;

  public static final int isSelected = 114;

  public static final int isSharingActive = 115;

  public static final int isUnderlined = 116;

  /**
   * item (117) comes before itemDate, itemHeight, itemStateObserver and itemTitle, which then run
   * D, H, S, T.
   */
  public static final int item = 117;

  public static final int itemDate = 118;

  public static final int itemHeight = 119;

  public static final int itemStateObserver = 120;

  public static final int itemTitle = 121;

  public static final int language = 122;

  public static final int lastTimeUsed = 123;

  public static final int layout = 124;

  /**
   * By name, loadLimitedContent would fall between listener and loginText, yet it holds 265, so
   * the ids from loginText (126) onward keep their values.
   */
  public static final int listener = 125;

  /**
   * loginText precedes loginWithFacebookText and loginWithTwitterText because T sorts below W.
   */
  public static final int loginText = 126;

  public static final int loginWithFacebookText = 127;

  public static final int loginWithTwitterText = 128;

  public static final int logoUrl = 129;

  public static final int logoutText = 130;

  public static final int maleText = 131;

  public static final int menuId = 132;

  public static final int menuOption = 133;

  public static final int menuTitle = 134;

  public static final int message = 135;

  public static final int metadataPositionInside = 136;

  public static final int model = 137;

  public static final int moviesText = 138;

  public static final int musicComposersText = 139;

  public static final int musicComposersTitle = 140;

  public static final int nameErrorText = 141;

  public static final int nameText = 142;

  public static final int newPasswordText = 143;

  public static final int noContentAvailable = 144;

  public static final int noContentText = 145;

  public static final int oldPasswordText = 146;

  /**
   * onClickListener (147) precedes onNowLabel (148) and onTabClickListener (150) because C sorts
   * below N, which sorts below T.
   */
  public static final int onClickListener = 147;

  public static final int onNowLabel = 148;

  public static final int onNowText = 149;

  public static final int onTabClickListener = 150;

  public static final int onWifiOnlyStateChangedListener = 151;

  public static final int orText = 152;

  public static final int otherContentTitle = 153;

  public static final int parentalControlLevel = 154;

  public static final int parentalPinText = 155;

  public static final int passwordErrorText = 156;

  public static final int passwordText = 157;

  /**
   * pinErrorText precedes playPause because i sorts below l. After play, uppercase P then e then l
   * give playPause, playerContent, playlistItemData.
   */
  public static final int pinErrorText = 158;

  public static final int playPause = 159;

  public static final int playerContent = 160;

  public static final int playlistItemData = 161;

  public static final int presenter = 162;

  public static final int privacyPolicyText = 163;

  public static final int profile = 164;

  public static final int profileNameText = 165;

  public static final int progress = 166;

  public static final int purchaseFromLabel = 167;

  public static final int purchasesText = 168;

  public static final int rating = 169;

  public static final int ratio = 170;

  public static final int recoverToken = 171;

  public static final int registerButtonText = 172;

  public static final int registerText = 173;

  public static final int relatedClickListener = 174;

  public static final int relatedLoadMoreListener = 175;

  public static final int remindButtonLabel = 176;

  public static final int reminderIcon = 177;

  public static final int reminderStr = 178;

  public static final int renameText = 179;

  public static final int renewalDateLabel = 180;

  public static final int rentedText = 181;

  public static final int resetPasswordText = 182;

  public static final int resetPasswordTitle = 183;

  public static final int resetPinText = 184;

  public static final int saveText = 185;

  public static final int scaleType = 186;

  /**
   * schedule comes first as a prefix. scheduleNext precedes scheduleNow because e sorts below o,
   * and scheduling comes last because e sorts below i.
   */
  public static final int schedule = 187;

  public static final int scheduleNext = 188;

  public static final int scheduleNow = 189;

  public static final int scheduling = 190;

  public static final int screen = 191;

  public static final int seasonId = 192;

  public static final int seasonsClickListener = 193;

  public static final int seasonsText = 194;

  public static final int selectionType = 195;

  public static final int seriesId = 196;

  public static final int settings = 197;

  public static final int share = 198;

  public static final int showActiveLabel = 199;

  /**
   * The show- block runs from 199 to 208 and ends with showsText, since a lowercase s after show
   * sorts above every uppercase letter.
   */
  public static final int showAllEpisodes = 200;

  public static final int showAssetDescription = 201;

  public static final int showContent = 202;

  public static final int showCurrentPlayingItem = 203;

  public static final int showElementsTitle = 204;

  public static final int showOverlayAssetInfoPane = 205;

  public static final int showSideAssetInfoPane = 206;

  public static final int showUsers = 207;

  public static final int showsText = 208;

  public static final int signInFacebookText = 209;

  public static final int signInText = 210;

  public static final int signInTwitterText = 211;

  public static final int singersText = 212;

  public static final int singersTitle = 213;

  public static final int skipLabel = 214;

  public static final int songWritersText = 215;

  public static final int songWritersTitle = 216;

  public static final int startEndTime = 217;

  public static final int staticItem = 218;

  public static final int statusText = 219;

  /**
   * storeProductIdsByProductType (221) directly follows its prefix storeProductIds (220).
   */
  public static final int storeProductIds = 220;

  public static final int storeProductIdsByProductType = 221;

  /**
   * submitText (222) and submit_label (223) follow the same underscore rule as emailText and
   * email_error.
   */
  public static final int submitText = 222;

  public static final int submit_label = 223;

  /**
   * subscribeLabel precedes subscriptionBtnClick because, after subscri, b sorts below p.
   */
  public static final int subscribeLabel = 224;

  public static final int subscriptionBtnClick = 225;

  public static final int subscriptionBtnText = 226;

  public static final int subscriptionPlan = 227;

  public static final int subscriptionPlanInterval = 228;

  public static final int subscriptionStateLabel = 229;

  public static final int subtitlesText = 230;

  public static final int summaryText = 231;

  public static final int termsConditionsText = 232;

  public static final int text = 233;

  /**
   * timeInfo comes before timeInfoNext (235) and timeInfoNow (236), with Next before Now because e
   * sorts below o.
   */
  public static final int timeInfo = 234;

  public static final int timeInfoNext = 235;

  public static final int timeInfoNow = 236;

  public static final int title = 237;

  public static final int touchListener = 238;

  public static final int tryAgainText = 239;

  public static final int unsubscribeLabel = 240;

  public static final int updateAvailable = 241;

  public static final int updateButtonText = 242;

  public static final int updateDetailsButtonText = 243;

  public static final int updateHint = 244;

  public static final int uploadPicText = 245;

  public static final int uploadText = 246;

  public static final int userEmailErrorText = 247;

  public static final int userNameErrorText = 248;

  /**
   * userSubscription (249) lands between userNameErrorText (248) and usernameErrorText (250),
   * because uppercase S sorts above N but below lowercase n; the two spellings of username
   * therefore sit apart.
   */
  public static final int userSubscription = 249;

  public static final int usernameErrorText = 250;

  public static final int usernameText = 251;

  public static final int usersThatHaveRated = 252;

  /**
   * version (253) comes before versionNumber and versionText, with N sorting below T.
   */
  public static final int version = 253;

  public static final int versionNumber = 254;

  public static final int versionText = 255;

  /**
   * videoFeaturesView (256), videoParams and videoText run by the first letter after video: F, P,
   * T.
   */
  public static final int videoFeaturesView = 256;

  public static final int videoParams = 257;

  public static final int videoText = 258;

  public static final int viewPool = 259;

  public static final int visitText = 260;

  /**
   * The wifi_only names precede writersText because i sorts below r; the underscores play no part
   * in that comparison.
   */
  public static final int wifi_only_description = 261;

  public static final int wifi_only_title = 262;

  /**
   * writersText precedes writersTitle because e sorts below i; after writersTitle, the order by
   * name stops.
   */
  public static final int writersText = 263;

  /**
   * The last id in ASCII order. Names added later follow it, so that no id above changes.
   */
  public static final int writersTitle = 264;

  /**
   * Whether only the first episodes of the season are loaded (details H).
   */
  public static final int loadLimitedContent = 265;
}
