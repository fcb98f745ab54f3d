/*
 * Stores and loads VideoData records in the Room table video_data: one insert-or-replace write,
 * two deletes, a row count, three list queries and two single-row lookups. A write spreads a
 * VideoData over 27 bound columns. Nested objects, lists and dates become strings through the
 * shared Converters object, and booleans become 1 or 0. Every read undoes that mapping column by
 * column, builds a VideoData through its 24-argument constructor, then sets three flags the
 * constructor does not take. Every DAO method except delete(Long) suspends and hands a Callable to
 * CoroutinesRoom.execute. Pooled statements and queries are acquired before use and released in
 * finally blocks once the cursor or transaction is done.
 */
package uk.brinerix.multiplayerview.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import uk.brinerix.multiplayerview.data.Converters;
import uk.brinerix.multiplayerview.data.models.AdTargetingParameter;
import uk.brinerix.multiplayerview.data.models.AssetContainer;
import uk.brinerix.multiplayerview.data.models.BrightcoveAccountData;
import uk.brinerix.multiplayerview.data.models.VideoData;
import uk.brinerix.multiplayerview.data.models.VideoInfoDrm;
import uk.brinerix.multiplayerview.utils.ImageProperties;

/**
 * Holds the database plus one insertion adapter and two shared delete statements, all created once
 * in the constructor and reused by every call. Instances keep no other state between calls. Each
 * method acquires the statement or query it needs and gives it back before returning, so calls do
 * not depend on one another's order.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoDataDao_Impl implements VideoDataDao {
  // Target of every statement and query in this class, and the source of the begin,
  // mark-successful and end transaction calls that wrap each write.
  private final RoomDatabase __db;

  // Turns a VideoData into one execution of the INSERT OR REPLACE statement. insert depends on it
  // returning the row id of the written row.
  private final EntityInsertionAdapter<VideoData> __insertionAdapterOfVideoData;

  // Reusable statement that deletes by the id column. It is shared between calls, so each acquire
  // must be matched by a release, or later calls fall back to compiling new copies.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Reusable statement that deletes by the asset_id and video_id pair, used by the suspending
  // delete(long, long).
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  // Builds all three helpers on the same database. Each createQuery supplies the SQL that its
  // helper compiles when the helper is acquired, so nothing is compiled until a call first needs
  // it.
  public VideoDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoData = new EntityInsertionAdapter<VideoData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on the table's key or a unique column is removed
        // and the new one written, so saving an existing record overwrites it instead of failing.
        // The 27 placeholders are filled by position in bind, so the column order here and the
        // index order there must change together.
        return "INSERT OR REPLACE INTO `video_data` (`id`,`asset_name`,`asset_id`,`video_id`,`playlist_id`,`video_stream_url`,`account_data`,`video_drm`,`ad_config_id`,`ad_targeting_parameter_list`,`video_extension`,`seek_time`,`custom_cast_image`,`is_downloadable_item`,`license_timestamp`,`renew_license_timestamp`,`images_timestamp`,`wide_banner_image`,`poster_image`,`asset_container_list`,`is_waiting_to_download`,`is_deleted`,`is_error`,`is_user_paused`,`isFocused`,`isSelectable`,`isSelected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoData value) {
        // id is a boxed Long. Passing a null straight to bindLong would unbox it and throw
        // NullPointerException, so null is bound as SQL NULL instead.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // Nullable text columns all follow the same pattern: NULL for a null value, otherwise the
        // string as is. An empty string stays an empty string and is not turned into NULL.
        if (value.getAssetName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAssetName());
        }
        // asset_id and video_id come from primitive getters and have no null branch. This pair is
        // the key used by the second delete and the two-argument lookup.
        stmt.bindLong(3, value.getAssetId());
        stmt.bindLong(4, value.getVideoId());
        if (value.getPlaylistId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPlaylistId());
        }
        if (value.getVideoStreamURL() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoStreamURL());
        }
        // Converters.INSTANCE is one shared object, fetched again before each conversion. The
        // account data is stored as a single string, and when the converter returns null the
        // column gets NULL.
        final Converters _converters = Converters.INSTANCE;
        final String _tmp = _converters.brightcoveAccountDataToString(value.getAccountData());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final Converters _converters_1 = Converters.INSTANCE;
        // The DRM information is flattened the same way into column 8. Its inner fields cannot be
        // filtered in SQL because the whole object is one string.
        final String _tmp_1 = _converters_1.videoInfoDrmToString(value.getVideoDRM());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getAdConfigId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAdConfigId());
        }
        final Converters _converters_2 = Converters.INSTANCE;
        // The whole ad targeting parameter list becomes one string in column 10. Adding or
        // removing one parameter means rewriting the full row through insert.
        final String _tmp_2 = _converters_2.adTargetingParameterListToString(value.getAdTargetingParametersList());
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_2);
        }
        if (value.getVideoExtension() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVideoExtension());
        }
        // seek_time is a primitive long and is bound without a null check, so a record always
        // stores a number here, for example 0 when the getter returns 0.
        stmt.bindLong(12, value.getSeekTime());
        final Converters _converters_3 = Converters.INSTANCE;
        // Image properties for the cast image go through imagePropertiesToString. The same
        // converter is reused for the two other image columns further down.
        final String _tmp_3 = _converters_3.imagePropertiesToString(value.getCustomCastImage());
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_3);
        }
        // Booleans are stored as integers, true as 1 and false as 0. The read side treats any
        // nonzero value as true, so 1 and 5 both read back as true.
        final int _tmp_4 = value.isDownloadableItem() ? 1 : 0;
        stmt.bindLong(14, _tmp_4);
        final Converters _converters_4 = Converters.INSTANCE;
        // The three date columns all pass through dateToString. A NULL written here for the
        // license date is what later makes the row match license_timestamp IS NULL in
        // getAllPendingDownloadVideoData.
        final String _tmp_5 = _converters_4.dateToString(value.getLicenseTimestamp());
        if (_tmp_5 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_5);
        }
        final Converters _converters_5 = Converters.INSTANCE;
        final String _tmp_6 = _converters_5.dateToString(value.getRenewLicenseTimestamp());
        if (_tmp_6 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_6);
        }
        final Converters _converters_6 = Converters.INSTANCE;
        // A NULL written for the images date is what places the row in the results of
        // getVideoDataWithMissingImages.
        final String _tmp_7 = _converters_6.dateToString(value.getImagesTimestamp());
        if (_tmp_7 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_7);
        }
        final Converters _converters_7 = Converters.INSTANCE;
        // Column 18, wide_banner_image, receives getPortraitImage, and column 19, poster_image,
        // receives getLandscapeImage. The read side passes these columns into the constructor's
        // wide-banner and poster slots, so a change on one side only changes which image comes
        // back in which slot.
        final String _tmp_8 = _converters_7.imagePropertiesToString(value.getPortraitImage());
        if (_tmp_8 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_8);
        }
        final Converters _converters_8 = Converters.INSTANCE;
        final String _tmp_9 = _converters_8.imagePropertiesToString(value.getLandscapeImage());
        if (_tmp_9 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_9);
        }
        final Converters _converters_9 = Converters.INSTANCE;
        // The asset container list is flattened into one string column in the same way as the ad
        // targeting list.
        final String _tmp_10 = _converters_9.assetContainerListToString(value.getAssetContainerList());
        if (_tmp_10 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_10);
        }
        // The four status flags in columns 21 to 24 use the same 1-or-0 encoding as
        // is_downloadable_item.
        final int _tmp_11 = value.isWaitingToDownload() ? 1 : 0;
        stmt.bindLong(21, _tmp_11);
        final int _tmp_12 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(22, _tmp_12);
        final int _tmp_13 = value.isError() ? 1 : 0;
        stmt.bindLong(23, _tmp_13);
        final int _tmp_14 = value.isUserPaused() ? 1 : 0;
        stmt.bindLong(24, _tmp_14);
        // isFocused, isSelectable and isSelected are written here like the other flags, although
        // reads restore them through setters rather than through the constructor.
        final int _tmp_15 = value.isFocused() ? 1 : 0;
        stmt.bindLong(25, _tmp_15);
        final int _tmp_16 = value.isSelectable() ? 1 : 0;
        stmt.bindLong(26, _tmp_16);
        final int _tmp_17 = value.isSelected() ? 1 : 0;
        stmt.bindLong(27, _tmp_17);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A single placeholder, filled with the id (or NULL) at each call of delete(Long).
        final String _query = "DELETE FROM video_data WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Two placeholders, asset_id first and video_id second, matching the bind order in
        // delete(long, long).
        final String _query = "DELETE FROM video_data WHERE asset_id = ? AND video_id = ?";
        return _query;
      }
    };
  }

  // Suspends while CoroutinesRoom.execute runs the Callable with inTransaction set to true, then
  // resumes with the row id. As the Java form of a Kotlin suspend function it returns Object,
  // which is either the result or the marker meaning the call has suspended.
  @Override
  public Object insert(final VideoData videoData, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction makes the bind and insert one unit. If either throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        __db.beginTransaction();
        try {
          // insertAndReturnId acquires the adapter's statement, binds the record through bind,
          // executes it, releases the statement and returns the id SQLite reports for the row.
          final Long _result = __insertionAdapterOfVideoData.insertAndReturnId(videoData);
          // Must run after the insert succeeds and before endTransaction. Without this call,
          // endTransaction discards the write even though no exception was thrown.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on success and on failure alike, committing only when the transaction was marked
          // successful.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The only blocking method here: it runs on the caller's thread instead of going through
  // CoroutinesRoom. It returns the number of rows removed, so 1 means a row with that id existed
  // and 0 means none matched.
  @Override
  public int delete(final Long id) {
    // Room throws here if a suspending transaction is in progress on this database, which keeps
    // this blocking delete from being run inside one.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or compiles a fresh one if another caller
    // currently holds it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null id is bound as NULL. In SQL, "id = NULL" is never true, so the delete then removes 0
    // rows instead of throwing.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of affected rows, which becomes the method's result
      // once the transaction is marked successful.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so it is not handed to another
      // caller while still in use. Skipping release would leave it marked busy.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Suspending delete by the asset and video pair, resuming with the count as an Integer. It
  // removes every row where both values match. For example, asset 7 with video 3 removes rows
  // stored as (7, 3) but leaves (7, 4) and (8, 3).
  @Override
  public Object delete(final long assetId, final long videoId,
      final Continuation<? super Integer> $completion) {
    // inTransaction set to true makes Room run the Callable on its transaction executor, which is
    // also where the explicit transaction below is opened.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The statement is acquired inside the Callable, so acquire, bind, execute and release all
        // happen on the thread Room runs it on.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, assetId);
        _argIndex = 2;
        // The argument index must follow the placeholder order in the SQL: video_id is second.
        // Swapping the two binds would delete rows whose ids are reversed.
        _stmt.bindLong(_argIndex, videoId);
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns an int that is boxed into the Integer the coroutine
          // resumes with.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Released after endTransaction, matching the order used in delete(Long).
          __preparedStmtOfDelete_1.release(_stmt);
        }
      }
    }, $completion);
  }

  // Resumes with the number of rows in video_data. COUNT(*) always yields exactly one non-NULL
  // row, so an empty table gives 0 rather than null.
  @Override
  public Object countVideoData(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) from video_data";
    // Takes a pooled query object sized for the SQL and its bind argument count, 0 here. It must
    // be returned with release once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // CoroutinesRoom.execute cancels this signal if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // inTransaction false: a single read needs no transaction, so Room runs it on its query
    // executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The false argument asks for the cursor as returned, without copying it into memory
        // first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // moveToFirst fails only when the query returns no row. For COUNT(*) there is always one
          // row, so this branch is always taken.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // Checking isNull before getInt keeps a NULL from being read as a number. The cell
            // becomes null instead.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object goes back to the pool. Both steps run
          // even when reading throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with every row as a VideoData, sorted by asset_name; an empty table gives an empty
  // list, never null. SQLite puts NULL names first and compares text byte by byte, so the names
  // null, "apple" and "Zed" come back in the order null, "Zed", "apple".
  @Override
  public Object getVideoDataList(final Continuation<? super List<VideoData>> $completion) {
    final String _sql = "SELECT * from video_data ORDER BY asset_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The cancellation signal and the Callable go to execute together. The query object was
    // already acquired outside the Callable and is released inside it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VideoData>>() {
      @Override
      public List<VideoData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per query rather than once per row.
          // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of the
          // 27 names, so a table that does not match the entity fails before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAssetName = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_name");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfVideoStreamURL = CursorUtil.getColumnIndexOrThrow(_cursor, "video_stream_url");
          final int _cursorIndexOfAccountData = CursorUtil.getColumnIndexOrThrow(_cursor, "account_data");
          final int _cursorIndexOfVideoDRM = CursorUtil.getColumnIndexOrThrow(_cursor, "video_drm");
          final int _cursorIndexOfAdConfigId = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_config_id");
          final int _cursorIndexOfAdTargetingParametersList = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_targeting_parameter_list");
          final int _cursorIndexOfVideoExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "video_extension");
          final int _cursorIndexOfSeekTime = CursorUtil.getColumnIndexOrThrow(_cursor, "seek_time");
          final int _cursorIndexOfCustomCastImage = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_cast_image");
          final int _cursorIndexOfIsDownloadableItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloadable_item");
          final int _cursorIndexOfLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "license_timestamp");
          final int _cursorIndexOfRenewLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "renew_license_timestamp");
          final int _cursorIndexOfImagesTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "images_timestamp");
          final int _cursorIndexOfWideBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "wide_banner_image");
          final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image");
          final int _cursorIndexOfAssetContainerList = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_container_list");
          final int _cursorIndexOfIsWaitingToDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "is_waiting_to_download");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsError = CursorUtil.getColumnIndexOrThrow(_cursor, "is_error");
          final int _cursorIndexOfIsUserPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_paused");
          // The last three lookups use camel-case column names, unlike the rest, and must match
          // the names in the insert SQL exactly.
          final int _cursorIndexOfIsFocused = CursorUtil.getColumnIndexOrThrow(_cursor, "isFocused");
          final int _cursorIndexOfIsSelectable = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelectable");
          final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
          // Capacity is set from the cursor's row count, so the list does not grow while the loop
          // adds rows.
          final List<VideoData> _result = new ArrayList<VideoData>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once and runs
          // zero times on an empty result.
          while(_cursor.moveToNext()) {
            final VideoData _item;
            final Long _tmpId;
            // Every nullable column is checked with isNull first, so SQL NULL becomes Java null
            // instead of 0 or an empty string.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpAssetName;
            if (_cursor.isNull(_cursorIndexOfAssetName)) {
              _tmpAssetName = null;
            } else {
              _tmpAssetName = _cursor.getString(_cursorIndexOfAssetName);
            }
            final long _tmpAssetId;
            // asset_id and video_id are read straight into primitive longs without a null check,
            // mirroring how they are written.
            _tmpAssetId = _cursor.getLong(_cursorIndexOfAssetId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpVideoStreamURL;
            if (_cursor.isNull(_cursorIndexOfVideoStreamURL)) {
              _tmpVideoStreamURL = null;
            } else {
              _tmpVideoStreamURL = _cursor.getString(_cursorIndexOfVideoStreamURL);
            }
            // Converted columns are read in two steps: the raw string (null for SQL NULL), then
            // the matching Converters method. What a converter returns for a null or malformed
            // string depends on Converters itself.
            final BrightcoveAccountData _tmpAccountData;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccountData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccountData);
            }
            final Converters _converters = Converters.INSTANCE;
            _tmpAccountData = _converters.stringToBrightcoveAccountData(_tmp);
            final VideoInfoDrm _tmpVideoDRM;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVideoDRM)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfVideoDRM);
            }
            final Converters _converters_1 = Converters.INSTANCE;
            // The DRM string is turned back into a VideoInfoDrm by the counterpart of the
            // converter used on insert. The two must stay inverse for a record to read back
            // unchanged.
            _tmpVideoDRM = _converters_1.stringToVideoInfoDrm(_tmp_1);
            final String _tmpAdConfigId;
            if (_cursor.isNull(_cursorIndexOfAdConfigId)) {
              _tmpAdConfigId = null;
            } else {
              _tmpAdConfigId = _cursor.getString(_cursorIndexOfAdConfigId);
            }
            final List<AdTargetingParameter> _tmpAdTargetingParametersList;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAdTargetingParametersList)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAdTargetingParametersList);
            }
            final Converters _converters_2 = Converters.INSTANCE;
            // The ad targeting list is rebuilt from its single stored string, so the list's length
            // and order are whatever the converter decodes.
            _tmpAdTargetingParametersList = _converters_2.stringToAdTargetingParameterList(_tmp_2);
            final String _tmpVideoExtension;
            if (_cursor.isNull(_cursorIndexOfVideoExtension)) {
              _tmpVideoExtension = null;
            } else {
              _tmpVideoExtension = _cursor.getString(_cursorIndexOfVideoExtension);
            }
            final long _tmpSeekTime;
            // seek_time is read as a primitive long, matching the primitive bind on insert.
            _tmpSeekTime = _cursor.getLong(_cursorIndexOfSeekTime);
            final ImageProperties _tmpCustomCastImage;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCustomCastImage)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCustomCastImage);
            }
            final Converters _converters_3 = Converters.INSTANCE;
            _tmpCustomCastImage = _converters_3.stringToImageProperties(_tmp_3);
            final boolean _tmpIsDownloadableItem;
            final int _tmp_4;
            // Booleans are decoded as "not zero". A stored 1 gives true and 0 gives false, and any
            // other nonzero integer would also read as true.
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDownloadableItem);
            _tmpIsDownloadableItem = _tmp_4 != 0;
            final Date _tmpLicenseTimestamp;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfLicenseTimestamp)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfLicenseTimestamp);
            }
            final Converters _converters_4 = Converters.INSTANCE;
            // All three date columns go through stringToDate, the reverse of the dateToString used
            // on insert.
            _tmpLicenseTimestamp = _converters_4.stringToDate(_tmp_5);
            final Date _tmpRenewLicenseTimestamp;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRenewLicenseTimestamp)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfRenewLicenseTimestamp);
            }
            final Converters _converters_5 = Converters.INSTANCE;
            _tmpRenewLicenseTimestamp = _converters_5.stringToDate(_tmp_6);
            final Date _tmpImagesTimestamp;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfImagesTimestamp)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfImagesTimestamp);
            }
            final Converters _converters_6 = Converters.INSTANCE;
            _tmpImagesTimestamp = _converters_6.stringToDate(_tmp_7);
            final ImageProperties _tmpWideBannerImage;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfWideBannerImage)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfWideBannerImage);
            }
            final Converters _converters_7 = Converters.INSTANCE;
            // The wide_banner_image column fills the wide-banner slot and poster_image fills the
            // poster slot of the constructor below.
            _tmpWideBannerImage = _converters_7.stringToImageProperties(_tmp_8);
            final ImageProperties _tmpPosterImage;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPosterImage)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPosterImage);
            }
            final Converters _converters_8 = Converters.INSTANCE;
            _tmpPosterImage = _converters_8.stringToImageProperties(_tmp_9);
            final List<AssetContainer> _tmpAssetContainerList;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfAssetContainerList)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfAssetContainerList);
            }
            final Converters _converters_9 = Converters.INSTANCE;
            // The asset container list is rebuilt from one string, just like the ad targeting
            // list.
            _tmpAssetContainerList = _converters_9.stringToAssetContainerList(_tmp_10);
            final boolean _tmpIsWaitingToDownload;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsWaitingToDownload);
            _tmpIsWaitingToDownload = _tmp_11 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_12 != 0;
            final boolean _tmpIsError;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_13 != 0;
            final boolean _tmpIsUserPaused;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserPaused);
            _tmpIsUserPaused = _tmp_14 != 0;
            // The constructor takes 24 values in exactly this order. Its parameter list and this
            // call must change together in all five query methods that build a VideoData.
            _item = new VideoData(_tmpId,_tmpAssetName,_tmpAssetId,_tmpVideoId,_tmpPlaylistId,_tmpVideoStreamURL,_tmpAccountData,_tmpVideoDRM,_tmpAdConfigId,_tmpAdTargetingParametersList,_tmpVideoExtension,_tmpSeekTime,_tmpCustomCastImage,_tmpIsDownloadableItem,_tmpLicenseTimestamp,_tmpRenewLicenseTimestamp,_tmpImagesTimestamp,_tmpWideBannerImage,_tmpPosterImage,_tmpAssetContainerList,_tmpIsWaitingToDownload,_tmpIsDeleted,_tmpIsError,_tmpIsUserPaused);
            final boolean _tmpIsFocused;
            final int _tmp_15;
            _tmp_15 = _cursor.getInt(_cursorIndexOfIsFocused);
            _tmpIsFocused = _tmp_15 != 0;
            // isFocused, isSelectable and isSelected are not constructor parameters, so they are
            // applied through setters. The setters must come after construction because the object
            // exists only from then on.
            _item.setFocused(_tmpIsFocused);
            final boolean _tmpIsSelectable;
            final int _tmp_16;
            _tmp_16 = _cursor.getInt(_cursorIndexOfIsSelectable);
            _tmpIsSelectable = _tmp_16 != 0;
            _item.setSelectable(_tmpIsSelectable);
            final boolean _tmpIsSelected;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_17 != 0;
            _item.setSelected(_tmpIsSelected);
            // Rows are added in cursor order, which keeps the ORDER BY asset_name sort in the
            // returned list.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even if a converter throws partway through, so a bad stored string still closes
          // the cursor and returns the query object to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the rows whose images_timestamp is SQL NULL, sorted by asset_name. Each row is
  // turned into a VideoData exactly as in getVideoDataList, and no matching rows gives an empty
  // list.
  @Override
  public Object getVideoDataWithMissingImages(final Continuation<? super List<VideoData>> $completion) {
    // IS NULL is required because "images_timestamp = NULL" never matches any row. Rows whose
    // images date was converted to NULL on insert are the ones returned.
    final String _sql = "SELECT * from video_data WHERE images_timestamp IS NULL ORDER BY asset_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only, so inTransaction is false, like the other queries.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VideoData>>() {
      @Override
      public List<VideoData> call() throws Exception {
        // The cursor is opened on Room's query executor, not on the thread that called the method.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The same 27 column lookups as in getVideoDataList. A missing column throws before any
          // rows are read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAssetName = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_name");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfVideoStreamURL = CursorUtil.getColumnIndexOrThrow(_cursor, "video_stream_url");
          final int _cursorIndexOfAccountData = CursorUtil.getColumnIndexOrThrow(_cursor, "account_data");
          final int _cursorIndexOfVideoDRM = CursorUtil.getColumnIndexOrThrow(_cursor, "video_drm");
          final int _cursorIndexOfAdConfigId = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_config_id");
          final int _cursorIndexOfAdTargetingParametersList = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_targeting_parameter_list");
          final int _cursorIndexOfVideoExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "video_extension");
          final int _cursorIndexOfSeekTime = CursorUtil.getColumnIndexOrThrow(_cursor, "seek_time");
          final int _cursorIndexOfCustomCastImage = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_cast_image");
          final int _cursorIndexOfIsDownloadableItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloadable_item");
          final int _cursorIndexOfLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "license_timestamp");
          final int _cursorIndexOfRenewLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "renew_license_timestamp");
          final int _cursorIndexOfImagesTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "images_timestamp");
          final int _cursorIndexOfWideBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "wide_banner_image");
          final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image");
          final int _cursorIndexOfAssetContainerList = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_container_list");
          final int _cursorIndexOfIsWaitingToDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "is_waiting_to_download");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsError = CursorUtil.getColumnIndexOrThrow(_cursor, "is_error");
          final int _cursorIndexOfIsUserPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_paused");
          final int _cursorIndexOfIsFocused = CursorUtil.getColumnIndexOrThrow(_cursor, "isFocused");
          final int _cursorIndexOfIsSelectable = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelectable");
          final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
          // Every row that survives the WHERE clause is kept; no extra filtering happens in Java.
          final List<VideoData> _result = new ArrayList<VideoData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoData _item;
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpAssetName;
            if (_cursor.isNull(_cursorIndexOfAssetName)) {
              _tmpAssetName = null;
            } else {
              _tmpAssetName = _cursor.getString(_cursorIndexOfAssetName);
            }
            final long _tmpAssetId;
            _tmpAssetId = _cursor.getLong(_cursorIndexOfAssetId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpVideoStreamURL;
            if (_cursor.isNull(_cursorIndexOfVideoStreamURL)) {
              _tmpVideoStreamURL = null;
            } else {
              _tmpVideoStreamURL = _cursor.getString(_cursorIndexOfVideoStreamURL);
            }
            final BrightcoveAccountData _tmpAccountData;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccountData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccountData);
            }
            // The account data converter gets null when the column is NULL. Whatever it returns is
            // passed to the constructor unchanged.
            final Converters _converters = Converters.INSTANCE;
            _tmpAccountData = _converters.stringToBrightcoveAccountData(_tmp);
            final VideoInfoDrm _tmpVideoDRM;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVideoDRM)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfVideoDRM);
            }
            final Converters _converters_1 = Converters.INSTANCE;
            _tmpVideoDRM = _converters_1.stringToVideoInfoDrm(_tmp_1);
            final String _tmpAdConfigId;
            if (_cursor.isNull(_cursorIndexOfAdConfigId)) {
              _tmpAdConfigId = null;
            } else {
              _tmpAdConfigId = _cursor.getString(_cursorIndexOfAdConfigId);
            }
            final List<AdTargetingParameter> _tmpAdTargetingParametersList;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAdTargetingParametersList)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAdTargetingParametersList);
            }
            final Converters _converters_2 = Converters.INSTANCE;
            _tmpAdTargetingParametersList = _converters_2.stringToAdTargetingParameterList(_tmp_2);
            final String _tmpVideoExtension;
            if (_cursor.isNull(_cursorIndexOfVideoExtension)) {
              _tmpVideoExtension = null;
            } else {
              _tmpVideoExtension = _cursor.getString(_cursorIndexOfVideoExtension);
            }
            final long _tmpSeekTime;
            _tmpSeekTime = _cursor.getLong(_cursorIndexOfSeekTime);
            final ImageProperties _tmpCustomCastImage;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCustomCastImage)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCustomCastImage);
            }
            final Converters _converters_3 = Converters.INSTANCE;
            _tmpCustomCastImage = _converters_3.stringToImageProperties(_tmp_3);
            final boolean _tmpIsDownloadableItem;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDownloadableItem);
            _tmpIsDownloadableItem = _tmp_4 != 0;
            final Date _tmpLicenseTimestamp;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfLicenseTimestamp)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfLicenseTimestamp);
            }
            final Converters _converters_4 = Converters.INSTANCE;
            _tmpLicenseTimestamp = _converters_4.stringToDate(_tmp_5);
            final Date _tmpRenewLicenseTimestamp;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRenewLicenseTimestamp)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfRenewLicenseTimestamp);
            }
            final Converters _converters_5 = Converters.INSTANCE;
            _tmpRenewLicenseTimestamp = _converters_5.stringToDate(_tmp_6);
            final Date _tmpImagesTimestamp;
            final String _tmp_7;
            // Because of the WHERE clause, this column is NULL in every returned row, so _tmp_7 is
            // always null and the images date is whatever stringToDate gives for null.
            if (_cursor.isNull(_cursorIndexOfImagesTimestamp)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfImagesTimestamp);
            }
            final Converters _converters_6 = Converters.INSTANCE;
            _tmpImagesTimestamp = _converters_6.stringToDate(_tmp_7);
            final ImageProperties _tmpWideBannerImage;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfWideBannerImage)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfWideBannerImage);
            }
            final Converters _converters_7 = Converters.INSTANCE;
            _tmpWideBannerImage = _converters_7.stringToImageProperties(_tmp_8);
            final ImageProperties _tmpPosterImage;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPosterImage)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPosterImage);
            }
            final Converters _converters_8 = Converters.INSTANCE;
            _tmpPosterImage = _converters_8.stringToImageProperties(_tmp_9);
            final List<AssetContainer> _tmpAssetContainerList;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfAssetContainerList)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfAssetContainerList);
            }
            final Converters _converters_9 = Converters.INSTANCE;
            _tmpAssetContainerList = _converters_9.stringToAssetContainerList(_tmp_10);
            final boolean _tmpIsWaitingToDownload;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsWaitingToDownload);
            _tmpIsWaitingToDownload = _tmp_11 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_12 != 0;
            final boolean _tmpIsError;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_13 != 0;
            final boolean _tmpIsUserPaused;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserPaused);
            _tmpIsUserPaused = _tmp_14 != 0;
            // Construction and the three setters below follow the same order as in
            // getVideoDataList.
            _item = new VideoData(_tmpId,_tmpAssetName,_tmpAssetId,_tmpVideoId,_tmpPlaylistId,_tmpVideoStreamURL,_tmpAccountData,_tmpVideoDRM,_tmpAdConfigId,_tmpAdTargetingParametersList,_tmpVideoExtension,_tmpSeekTime,_tmpCustomCastImage,_tmpIsDownloadableItem,_tmpLicenseTimestamp,_tmpRenewLicenseTimestamp,_tmpImagesTimestamp,_tmpWideBannerImage,_tmpPosterImage,_tmpAssetContainerList,_tmpIsWaitingToDownload,_tmpIsDeleted,_tmpIsError,_tmpIsUserPaused);
            final boolean _tmpIsFocused;
            final int _tmp_15;
            _tmp_15 = _cursor.getInt(_cursorIndexOfIsFocused);
            _tmpIsFocused = _tmp_15 != 0;
            _item.setFocused(_tmpIsFocused);
            final boolean _tmpIsSelectable;
            final int _tmp_16;
            _tmp_16 = _cursor.getInt(_cursorIndexOfIsSelectable);
            _tmpIsSelectable = _tmp_16 != 0;
            _item.setSelectable(_tmpIsSelectable);
            final boolean _tmpIsSelected;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_17 != 0;
            _item.setSelected(_tmpIsSelected);
            // The result list keeps the asset_name order from the SQL.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cleanup happens in the same order as the other queries: cursor first, then the pooled
          // query.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the rows whose license_timestamp is SQL NULL, sorted by asset_name. These are the
  // rows stored while dateToString returned null for the license date. Each row is mapped as in
  // getVideoDataList.
  @Override
  public Object getAllPendingDownloadVideoData(
      final Continuation<? super List<VideoData>> $completion) {
    // As with the images query, IS NULL is used because equality with NULL is never true.
    final String _sql = "SELECT * from video_data WHERE license_timestamp IS NULL ORDER BY asset_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A list of zero or more records comes back; no match gives an empty list, not null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VideoData>>() {
      @Override
      public List<VideoData> call() throws Exception {
        // Runs the query on Room's executor with no in-memory copy of the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAssetName = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_name");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfVideoStreamURL = CursorUtil.getColumnIndexOrThrow(_cursor, "video_stream_url");
          final int _cursorIndexOfAccountData = CursorUtil.getColumnIndexOrThrow(_cursor, "account_data");
          final int _cursorIndexOfVideoDRM = CursorUtil.getColumnIndexOrThrow(_cursor, "video_drm");
          final int _cursorIndexOfAdConfigId = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_config_id");
          final int _cursorIndexOfAdTargetingParametersList = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_targeting_parameter_list");
          final int _cursorIndexOfVideoExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "video_extension");
          final int _cursorIndexOfSeekTime = CursorUtil.getColumnIndexOrThrow(_cursor, "seek_time");
          final int _cursorIndexOfCustomCastImage = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_cast_image");
          final int _cursorIndexOfIsDownloadableItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloadable_item");
          final int _cursorIndexOfLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "license_timestamp");
          final int _cursorIndexOfRenewLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "renew_license_timestamp");
          final int _cursorIndexOfImagesTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "images_timestamp");
          final int _cursorIndexOfWideBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "wide_banner_image");
          final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image");
          final int _cursorIndexOfAssetContainerList = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_container_list");
          final int _cursorIndexOfIsWaitingToDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "is_waiting_to_download");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsError = CursorUtil.getColumnIndexOrThrow(_cursor, "is_error");
          final int _cursorIndexOfIsUserPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_paused");
          final int _cursorIndexOfIsFocused = CursorUtil.getColumnIndexOrThrow(_cursor, "isFocused");
          final int _cursorIndexOfIsSelectable = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelectable");
          final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
          // The list is sized from the row count of the filtered cursor.
          final List<VideoData> _result = new ArrayList<VideoData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoData _item;
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpAssetName;
            if (_cursor.isNull(_cursorIndexOfAssetName)) {
              _tmpAssetName = null;
            } else {
              _tmpAssetName = _cursor.getString(_cursorIndexOfAssetName);
            }
            final long _tmpAssetId;
            _tmpAssetId = _cursor.getLong(_cursorIndexOfAssetId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpVideoStreamURL;
            if (_cursor.isNull(_cursorIndexOfVideoStreamURL)) {
              _tmpVideoStreamURL = null;
            } else {
              _tmpVideoStreamURL = _cursor.getString(_cursorIndexOfVideoStreamURL);
            }
            final BrightcoveAccountData _tmpAccountData;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccountData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccountData);
            }
            final Converters _converters = Converters.INSTANCE;
            _tmpAccountData = _converters.stringToBrightcoveAccountData(_tmp);
            final VideoInfoDrm _tmpVideoDRM;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVideoDRM)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfVideoDRM);
            }
            final Converters _converters_1 = Converters.INSTANCE;
            _tmpVideoDRM = _converters_1.stringToVideoInfoDrm(_tmp_1);
            final String _tmpAdConfigId;
            if (_cursor.isNull(_cursorIndexOfAdConfigId)) {
              _tmpAdConfigId = null;
            } else {
              _tmpAdConfigId = _cursor.getString(_cursorIndexOfAdConfigId);
            }
            final List<AdTargetingParameter> _tmpAdTargetingParametersList;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAdTargetingParametersList)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAdTargetingParametersList);
            }
            final Converters _converters_2 = Converters.INSTANCE;
            _tmpAdTargetingParametersList = _converters_2.stringToAdTargetingParameterList(_tmp_2);
            final String _tmpVideoExtension;
            if (_cursor.isNull(_cursorIndexOfVideoExtension)) {
              _tmpVideoExtension = null;
            } else {
              _tmpVideoExtension = _cursor.getString(_cursorIndexOfVideoExtension);
            }
            final long _tmpSeekTime;
            _tmpSeekTime = _cursor.getLong(_cursorIndexOfSeekTime);
            final ImageProperties _tmpCustomCastImage;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCustomCastImage)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCustomCastImage);
            }
            final Converters _converters_3 = Converters.INSTANCE;
            _tmpCustomCastImage = _converters_3.stringToImageProperties(_tmp_3);
            final boolean _tmpIsDownloadableItem;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDownloadableItem);
            _tmpIsDownloadableItem = _tmp_4 != 0;
            final Date _tmpLicenseTimestamp;
            final String _tmp_5;
            // The WHERE clause guarantees this column is NULL here, so _tmp_5 is always null for
            // rows from this query.
            if (_cursor.isNull(_cursorIndexOfLicenseTimestamp)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfLicenseTimestamp);
            }
            final Converters _converters_4 = Converters.INSTANCE;
            _tmpLicenseTimestamp = _converters_4.stringToDate(_tmp_5);
            final Date _tmpRenewLicenseTimestamp;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRenewLicenseTimestamp)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfRenewLicenseTimestamp);
            }
            final Converters _converters_5 = Converters.INSTANCE;
            _tmpRenewLicenseTimestamp = _converters_5.stringToDate(_tmp_6);
            final Date _tmpImagesTimestamp;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfImagesTimestamp)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfImagesTimestamp);
            }
            final Converters _converters_6 = Converters.INSTANCE;
            _tmpImagesTimestamp = _converters_6.stringToDate(_tmp_7);
            final ImageProperties _tmpWideBannerImage;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfWideBannerImage)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfWideBannerImage);
            }
            final Converters _converters_7 = Converters.INSTANCE;
            _tmpWideBannerImage = _converters_7.stringToImageProperties(_tmp_8);
            final ImageProperties _tmpPosterImage;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPosterImage)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPosterImage);
            }
            final Converters _converters_8 = Converters.INSTANCE;
            _tmpPosterImage = _converters_8.stringToImageProperties(_tmp_9);
            final List<AssetContainer> _tmpAssetContainerList;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfAssetContainerList)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfAssetContainerList);
            }
            final Converters _converters_9 = Converters.INSTANCE;
            _tmpAssetContainerList = _converters_9.stringToAssetContainerList(_tmp_10);
            final boolean _tmpIsWaitingToDownload;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsWaitingToDownload);
            _tmpIsWaitingToDownload = _tmp_11 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_12 != 0;
            final boolean _tmpIsError;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_13 != 0;
            final boolean _tmpIsUserPaused;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserPaused);
            _tmpIsUserPaused = _tmp_14 != 0;
            // Built with the same 24 values in the same order as the other list queries.
            _item = new VideoData(_tmpId,_tmpAssetName,_tmpAssetId,_tmpVideoId,_tmpPlaylistId,_tmpVideoStreamURL,_tmpAccountData,_tmpVideoDRM,_tmpAdConfigId,_tmpAdTargetingParametersList,_tmpVideoExtension,_tmpSeekTime,_tmpCustomCastImage,_tmpIsDownloadableItem,_tmpLicenseTimestamp,_tmpRenewLicenseTimestamp,_tmpImagesTimestamp,_tmpWideBannerImage,_tmpPosterImage,_tmpAssetContainerList,_tmpIsWaitingToDownload,_tmpIsDeleted,_tmpIsError,_tmpIsUserPaused);
            final boolean _tmpIsFocused;
            final int _tmp_15;
            _tmp_15 = _cursor.getInt(_cursorIndexOfIsFocused);
            _tmpIsFocused = _tmp_15 != 0;
            // The three flags are restored after construction, as in the other readers.
            _item.setFocused(_tmpIsFocused);
            final boolean _tmpIsSelectable;
            final int _tmp_16;
            _tmp_16 = _cursor.getInt(_cursorIndexOfIsSelectable);
            _tmpIsSelectable = _tmp_16 != 0;
            _item.setSelectable(_tmpIsSelectable);
            final boolean _tmpIsSelected;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_17 != 0;
            _item.setSelected(_tmpIsSelected);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released whether mapping finishes or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the row whose id equals the argument, or null when none matches. Only the first
  // row of the cursor is read.
  @Override
  public Object getVideoData(final Long id, final Continuation<? super VideoData> $completion) {
    final String _sql = "SELECT * FROM video_data WHERE id = ?";
    // The pooled query is sized for one bind argument, which is filled in before execute on the
    // caller's thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL. Since "id = NULL" never matches, the method then resumes with null
    // rather than throwing.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The result type is VideoData, and it may be null, so callers must handle a missing row.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoData>() {
      @Override
      public VideoData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column lookups work the same for a single row: a missing column throws before the row
          // is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAssetName = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_name");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfVideoStreamURL = CursorUtil.getColumnIndexOrThrow(_cursor, "video_stream_url");
          final int _cursorIndexOfAccountData = CursorUtil.getColumnIndexOrThrow(_cursor, "account_data");
          final int _cursorIndexOfVideoDRM = CursorUtil.getColumnIndexOrThrow(_cursor, "video_drm");
          final int _cursorIndexOfAdConfigId = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_config_id");
          final int _cursorIndexOfAdTargetingParametersList = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_targeting_parameter_list");
          final int _cursorIndexOfVideoExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "video_extension");
          final int _cursorIndexOfSeekTime = CursorUtil.getColumnIndexOrThrow(_cursor, "seek_time");
          final int _cursorIndexOfCustomCastImage = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_cast_image");
          final int _cursorIndexOfIsDownloadableItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloadable_item");
          final int _cursorIndexOfLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "license_timestamp");
          final int _cursorIndexOfRenewLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "renew_license_timestamp");
          final int _cursorIndexOfImagesTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "images_timestamp");
          final int _cursorIndexOfWideBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "wide_banner_image");
          final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image");
          final int _cursorIndexOfAssetContainerList = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_container_list");
          final int _cursorIndexOfIsWaitingToDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "is_waiting_to_download");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsError = CursorUtil.getColumnIndexOrThrow(_cursor, "is_error");
          final int _cursorIndexOfIsUserPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_paused");
          final int _cursorIndexOfIsFocused = CursorUtil.getColumnIndexOrThrow(_cursor, "isFocused");
          final int _cursorIndexOfIsSelectable = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelectable");
          final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
          final VideoData _result;
          // moveToFirst returns false on an empty result, which leads straight to the null result.
          // Otherwise only this first row is mapped.
          if(_cursor.moveToFirst()) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpAssetName;
            if (_cursor.isNull(_cursorIndexOfAssetName)) {
              _tmpAssetName = null;
            } else {
              _tmpAssetName = _cursor.getString(_cursorIndexOfAssetName);
            }
            final long _tmpAssetId;
            _tmpAssetId = _cursor.getLong(_cursorIndexOfAssetId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpVideoStreamURL;
            if (_cursor.isNull(_cursorIndexOfVideoStreamURL)) {
              _tmpVideoStreamURL = null;
            } else {
              _tmpVideoStreamURL = _cursor.getString(_cursorIndexOfVideoStreamURL);
            }
            final BrightcoveAccountData _tmpAccountData;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccountData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccountData);
            }
            final Converters _converters = Converters.INSTANCE;
            _tmpAccountData = _converters.stringToBrightcoveAccountData(_tmp);
            final VideoInfoDrm _tmpVideoDRM;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVideoDRM)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfVideoDRM);
            }
            final Converters _converters_1 = Converters.INSTANCE;
            _tmpVideoDRM = _converters_1.stringToVideoInfoDrm(_tmp_1);
            final String _tmpAdConfigId;
            if (_cursor.isNull(_cursorIndexOfAdConfigId)) {
              _tmpAdConfigId = null;
            } else {
              _tmpAdConfigId = _cursor.getString(_cursorIndexOfAdConfigId);
            }
            final List<AdTargetingParameter> _tmpAdTargetingParametersList;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAdTargetingParametersList)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAdTargetingParametersList);
            }
            final Converters _converters_2 = Converters.INSTANCE;
            _tmpAdTargetingParametersList = _converters_2.stringToAdTargetingParameterList(_tmp_2);
            final String _tmpVideoExtension;
            if (_cursor.isNull(_cursorIndexOfVideoExtension)) {
              _tmpVideoExtension = null;
            } else {
              _tmpVideoExtension = _cursor.getString(_cursorIndexOfVideoExtension);
            }
            final long _tmpSeekTime;
            _tmpSeekTime = _cursor.getLong(_cursorIndexOfSeekTime);
            final ImageProperties _tmpCustomCastImage;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCustomCastImage)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCustomCastImage);
            }
            final Converters _converters_3 = Converters.INSTANCE;
            _tmpCustomCastImage = _converters_3.stringToImageProperties(_tmp_3);
            final boolean _tmpIsDownloadableItem;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDownloadableItem);
            _tmpIsDownloadableItem = _tmp_4 != 0;
            final Date _tmpLicenseTimestamp;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfLicenseTimestamp)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfLicenseTimestamp);
            }
            final Converters _converters_4 = Converters.INSTANCE;
            _tmpLicenseTimestamp = _converters_4.stringToDate(_tmp_5);
            final Date _tmpRenewLicenseTimestamp;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRenewLicenseTimestamp)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfRenewLicenseTimestamp);
            }
            final Converters _converters_5 = Converters.INSTANCE;
            _tmpRenewLicenseTimestamp = _converters_5.stringToDate(_tmp_6);
            final Date _tmpImagesTimestamp;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfImagesTimestamp)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfImagesTimestamp);
            }
            final Converters _converters_6 = Converters.INSTANCE;
            _tmpImagesTimestamp = _converters_6.stringToDate(_tmp_7);
            final ImageProperties _tmpWideBannerImage;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfWideBannerImage)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfWideBannerImage);
            }
            final Converters _converters_7 = Converters.INSTANCE;
            _tmpWideBannerImage = _converters_7.stringToImageProperties(_tmp_8);
            final ImageProperties _tmpPosterImage;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPosterImage)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPosterImage);
            }
            final Converters _converters_8 = Converters.INSTANCE;
            _tmpPosterImage = _converters_8.stringToImageProperties(_tmp_9);
            final List<AssetContainer> _tmpAssetContainerList;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfAssetContainerList)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfAssetContainerList);
            }
            final Converters _converters_9 = Converters.INSTANCE;
            _tmpAssetContainerList = _converters_9.stringToAssetContainerList(_tmp_10);
            final boolean _tmpIsWaitingToDownload;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsWaitingToDownload);
            _tmpIsWaitingToDownload = _tmp_11 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_12 != 0;
            final boolean _tmpIsError;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_13 != 0;
            final boolean _tmpIsUserPaused;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserPaused);
            _tmpIsUserPaused = _tmp_14 != 0;
            // The same 24-argument construction as in the list queries, assigned directly to the
            // result instead of being added to a list.
            _result = new VideoData(_tmpId,_tmpAssetName,_tmpAssetId,_tmpVideoId,_tmpPlaylistId,_tmpVideoStreamURL,_tmpAccountData,_tmpVideoDRM,_tmpAdConfigId,_tmpAdTargetingParametersList,_tmpVideoExtension,_tmpSeekTime,_tmpCustomCastImage,_tmpIsDownloadableItem,_tmpLicenseTimestamp,_tmpRenewLicenseTimestamp,_tmpImagesTimestamp,_tmpWideBannerImage,_tmpPosterImage,_tmpAssetContainerList,_tmpIsWaitingToDownload,_tmpIsDeleted,_tmpIsError,_tmpIsUserPaused);
            final boolean _tmpIsFocused;
            final int _tmp_15;
            _tmp_15 = _cursor.getInt(_cursorIndexOfIsFocused);
            _tmpIsFocused = _tmp_15 != 0;
            // The three flags are set on _result after construction, so the returned object
            // carries them.
            _result.setFocused(_tmpIsFocused);
            final boolean _tmpIsSelectable;
            final int _tmp_16;
            _tmp_16 = _cursor.getInt(_cursorIndexOfIsSelectable);
            _tmpIsSelectable = _tmp_16 != 0;
            _result.setSelectable(_tmpIsSelectable);
            final boolean _tmpIsSelected;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_17 != 0;
            _result.setSelected(_tmpIsSelected);
          } else {
            // No matching row gives null, not an exception.
            _result = null;
          }
          return _result;
        } finally {
          // The query object goes back to the pool only after the cursor is closed, whether the
          // lookup found a row or not.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the first row whose asset_id and video_id both match, or null. The SQL has no
  // ORDER BY, so if several rows share the pair, SQLite decides which one is returned.
  @Override
  public Object getVideoData(final long assetId, final long videoId,
      final Continuation<? super VideoData> $completion) {
    final String _sql = "SELECT * FROM video_data WHERE asset_id = ? AND video_id = ?";
    // Sized for two bind arguments, matching the two placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // asset_id fills the first placeholder and video_id the second. Both are primitive longs, so
    // there is no NULL case here.
    _statement.bindLong(_argIndex, assetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, videoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only lookup, so inTransaction is false and the cancellation signal goes to execute.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<VideoData>() {
      @Override
      public VideoData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Checked against the same 27 column names as every other reader in the class.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAssetName = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_name");
          final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
          final int _cursorIndexOfVideoStreamURL = CursorUtil.getColumnIndexOrThrow(_cursor, "video_stream_url");
          final int _cursorIndexOfAccountData = CursorUtil.getColumnIndexOrThrow(_cursor, "account_data");
          final int _cursorIndexOfVideoDRM = CursorUtil.getColumnIndexOrThrow(_cursor, "video_drm");
          final int _cursorIndexOfAdConfigId = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_config_id");
          final int _cursorIndexOfAdTargetingParametersList = CursorUtil.getColumnIndexOrThrow(_cursor, "ad_targeting_parameter_list");
          final int _cursorIndexOfVideoExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "video_extension");
          final int _cursorIndexOfSeekTime = CursorUtil.getColumnIndexOrThrow(_cursor, "seek_time");
          final int _cursorIndexOfCustomCastImage = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_cast_image");
          final int _cursorIndexOfIsDownloadableItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_downloadable_item");
          final int _cursorIndexOfLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "license_timestamp");
          final int _cursorIndexOfRenewLicenseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "renew_license_timestamp");
          final int _cursorIndexOfImagesTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "images_timestamp");
          final int _cursorIndexOfWideBannerImage = CursorUtil.getColumnIndexOrThrow(_cursor, "wide_banner_image");
          final int _cursorIndexOfPosterImage = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_image");
          final int _cursorIndexOfAssetContainerList = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_container_list");
          final int _cursorIndexOfIsWaitingToDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "is_waiting_to_download");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
          final int _cursorIndexOfIsError = CursorUtil.getColumnIndexOrThrow(_cursor, "is_error");
          final int _cursorIndexOfIsUserPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "is_user_paused");
          final int _cursorIndexOfIsFocused = CursorUtil.getColumnIndexOrThrow(_cursor, "isFocused");
          final int _cursorIndexOfIsSelectable = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelectable");
          final int _cursorIndexOfIsSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelected");
          final VideoData _result;
          // Only the first matching row is mapped; any further rows for the same pair are ignored.
          if(_cursor.moveToFirst()) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpAssetName;
            if (_cursor.isNull(_cursorIndexOfAssetName)) {
              _tmpAssetName = null;
            } else {
              _tmpAssetName = _cursor.getString(_cursorIndexOfAssetName);
            }
            final long _tmpAssetId;
            _tmpAssetId = _cursor.getLong(_cursorIndexOfAssetId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpPlaylistId;
            if (_cursor.isNull(_cursorIndexOfPlaylistId)) {
              _tmpPlaylistId = null;
            } else {
              _tmpPlaylistId = _cursor.getString(_cursorIndexOfPlaylistId);
            }
            final String _tmpVideoStreamURL;
            if (_cursor.isNull(_cursorIndexOfVideoStreamURL)) {
              _tmpVideoStreamURL = null;
            } else {
              _tmpVideoStreamURL = _cursor.getString(_cursorIndexOfVideoStreamURL);
            }
            final BrightcoveAccountData _tmpAccountData;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccountData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccountData);
            }
            final Converters _converters = Converters.INSTANCE;
            _tmpAccountData = _converters.stringToBrightcoveAccountData(_tmp);
            final VideoInfoDrm _tmpVideoDRM;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfVideoDRM)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfVideoDRM);
            }
            final Converters _converters_1 = Converters.INSTANCE;
            _tmpVideoDRM = _converters_1.stringToVideoInfoDrm(_tmp_1);
            final String _tmpAdConfigId;
            if (_cursor.isNull(_cursorIndexOfAdConfigId)) {
              _tmpAdConfigId = null;
            } else {
              _tmpAdConfigId = _cursor.getString(_cursorIndexOfAdConfigId);
            }
            final List<AdTargetingParameter> _tmpAdTargetingParametersList;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAdTargetingParametersList)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAdTargetingParametersList);
            }
            final Converters _converters_2 = Converters.INSTANCE;
            _tmpAdTargetingParametersList = _converters_2.stringToAdTargetingParameterList(_tmp_2);
            final String _tmpVideoExtension;
            if (_cursor.isNull(_cursorIndexOfVideoExtension)) {
              _tmpVideoExtension = null;
            } else {
              _tmpVideoExtension = _cursor.getString(_cursorIndexOfVideoExtension);
            }
            final long _tmpSeekTime;
            _tmpSeekTime = _cursor.getLong(_cursorIndexOfSeekTime);
            final ImageProperties _tmpCustomCastImage;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCustomCastImage)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCustomCastImage);
            }
            final Converters _converters_3 = Converters.INSTANCE;
            _tmpCustomCastImage = _converters_3.stringToImageProperties(_tmp_3);
            final boolean _tmpIsDownloadableItem;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDownloadableItem);
            _tmpIsDownloadableItem = _tmp_4 != 0;
            final Date _tmpLicenseTimestamp;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfLicenseTimestamp)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfLicenseTimestamp);
            }
            final Converters _converters_4 = Converters.INSTANCE;
            _tmpLicenseTimestamp = _converters_4.stringToDate(_tmp_5);
            final Date _tmpRenewLicenseTimestamp;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRenewLicenseTimestamp)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfRenewLicenseTimestamp);
            }
            final Converters _converters_5 = Converters.INSTANCE;
            _tmpRenewLicenseTimestamp = _converters_5.stringToDate(_tmp_6);
            final Date _tmpImagesTimestamp;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfImagesTimestamp)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfImagesTimestamp);
            }
            final Converters _converters_6 = Converters.INSTANCE;
            _tmpImagesTimestamp = _converters_6.stringToDate(_tmp_7);
            final ImageProperties _tmpWideBannerImage;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfWideBannerImage)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfWideBannerImage);
            }
            final Converters _converters_7 = Converters.INSTANCE;
            _tmpWideBannerImage = _converters_7.stringToImageProperties(_tmp_8);
            final ImageProperties _tmpPosterImage;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPosterImage)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPosterImage);
            }
            final Converters _converters_8 = Converters.INSTANCE;
            _tmpPosterImage = _converters_8.stringToImageProperties(_tmp_9);
            final List<AssetContainer> _tmpAssetContainerList;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfAssetContainerList)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfAssetContainerList);
            }
            final Converters _converters_9 = Converters.INSTANCE;
            _tmpAssetContainerList = _converters_9.stringToAssetContainerList(_tmp_10);
            final boolean _tmpIsWaitingToDownload;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfIsWaitingToDownload);
            _tmpIsWaitingToDownload = _tmp_11 != 0;
            final boolean _tmpIsDeleted;
            final int _tmp_12;
            _tmp_12 = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp_12 != 0;
            final boolean _tmpIsError;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_13 != 0;
            final boolean _tmpIsUserPaused;
            final int _tmp_14;
            _tmp_14 = _cursor.getInt(_cursorIndexOfIsUserPaused);
            _tmpIsUserPaused = _tmp_14 != 0;
            // The constructor call must stay identical in argument order to the one in
            // getVideoData(Long).
            _result = new VideoData(_tmpId,_tmpAssetName,_tmpAssetId,_tmpVideoId,_tmpPlaylistId,_tmpVideoStreamURL,_tmpAccountData,_tmpVideoDRM,_tmpAdConfigId,_tmpAdTargetingParametersList,_tmpVideoExtension,_tmpSeekTime,_tmpCustomCastImage,_tmpIsDownloadableItem,_tmpLicenseTimestamp,_tmpRenewLicenseTimestamp,_tmpImagesTimestamp,_tmpWideBannerImage,_tmpPosterImage,_tmpAssetContainerList,_tmpIsWaitingToDownload,_tmpIsDeleted,_tmpIsError,_tmpIsUserPaused);
            final boolean _tmpIsFocused;
            final int _tmp_15;
            _tmp_15 = _cursor.getInt(_cursorIndexOfIsFocused);
            _tmpIsFocused = _tmp_15 != 0;
            // The flags are restored through setters, as in every other reader.
            _result.setFocused(_tmpIsFocused);
            final boolean _tmpIsSelectable;
            final int _tmp_16;
            _tmp_16 = _cursor.getInt(_cursorIndexOfIsSelectable);
            _tmpIsSelectable = _tmp_16 != 0;
            _result.setSelectable(_tmpIsSelectable);
            final boolean _tmpIsSelected;
            final int _tmp_17;
            _tmp_17 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_17 != 0;
            _result.setSelected(_tmpIsSelected);
          } else {
            // No row with both ids gives null.
            _result = null;
          }
          return _result;
        } finally {
          // Cleanup mirrors the other lookups: cursor closed, then the query returned to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, telling Room that no type converter instances need to be supplied to
  // this DAO. Converters is reached through its static INSTANCE instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
