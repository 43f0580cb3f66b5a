/*
 * Maps small integer tags to names, messages and numbers, offers string-building and
 * Result-failure helpers, and registers message handlers for four groups of named channels. The
 * tag lookups are independent pure functions. Some return the string "null" for an unknown tag,
 * while others hit throw null, which raises a NullPointerException. Each of the four setUp methods
 * follows one pattern: it builds a MultiController per channel name on the given BinaryMessenger.
 * It then attaches a handler that wraps api with a per-channel integer, or attaches null when api
 * is null. No static state is shared between methods.
 */
package app.codes;

import com.tencent.mm.opensdk.utils.Log;

import app.controller.MultiController;

import channel.BasicMessageCodec;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import o7.x_2;

import v7.i_2;

/**
 * Abstract with only static members, so it is used through the class name and cannot be
 * instantiated directly.
 */
public abstract class CodeUtils {
  /**
   * Tags 1 to 3 give DEFAULT, ZH and EN. Every other tag, including 0 and negatives, yields the
   * four-character string "null" rather than a null reference, so callers cannot detect an unknown
   * tag with a null check.
   */
  public static String localeName(int tag) {
    String name;
    if (tag == 1) {
      name = "DEFAULT";
    } else if (tag == 2) {
      name = "ZH";
    } else if (tag == 3) {
      name = "EN";
    } else {
      name = "null";
    }
    return name;
  }

  /**
   * Returns true for tags 1, 6 and 7 and false for 2 through 5. For example, flagValue(6) passes
   * the first five inequality tests, fails tag != 6 and sets true. Any tag outside 1 to 7 reaches
   * throw null, so callers must pass only those seven values.
   */
  public static boolean flagValue(int tag) {
    boolean flag;

    if (tag != 1) {
      if (tag != 2) {
        if (tag != 3) {
          if (tag != 4) {
            if (tag != 5) {
              if (tag != 6) {
                if (tag != 7) {
                  // throw null raises a NullPointerException here; there is no fallback value.
                  throw null;
                } else {
                  flag = true;
                }
              } else {
                flag = true;
              }
            } else {
              flag = false;
            }
          } else {
            flag = false;
          }
        } else {
          flag = false;
        }
      } else {
        flag = false;
      }
    } else {
      flag = true;
    }
    return flag;
  }

  /**
   * Valid tags run from 1 to 25 with no gaps; 0 or 26 reaches throw null and surfaces as a
   * NullPointerException rather than a message. Tags 4 to 9 describe SM2 and SM4 operation
   * failures, 10 to 24 describe argument problems, and 25 describes DER encoding errors.
   */
  public static String errorMessage(int tag) {
    String message;
    if (tag == 1) {
      message = "Unauthorized access.";
    } else if (tag == 2) {
      message = "Bad file path.";
    } else if (tag == 3) {
      message = "Not Found file.";
    } else if (tag == 4) {
      message = "Failed to encrypt data using SM2 public key.";
    } else if (tag == 5) {
      message = "Failed to decrypt data using SM2 private key.";
    } else if (tag == 6) {
      message = "Failed to signature data using SM2 private key.";
    } else if (tag == 7) {
      message = "Failed to verify data using SM2 public key.";
    } else if (tag == 8) {
      message = "Failed to encrypt data using SM4 algorithm.";
    } else if (tag == 9) {
      message = "Failed to decrypt data using SM4 algorithm.";
    } else if (tag == 10) {
      message = "Illegal Argument: cannot be NULL.";
    } else if (tag == 11) {
      // The byte sizes quoted in these messages are text only; this method checks no lengths
      // itself.
      message = "Illegal Argument: SM2 public key error, must be 65 bytes and in the format 04||X||Y.";
    } else if (tag == 12) {
      message = "Illegal Argument: SM2 signature error, must be 64 bytes and in the format r||s.";
    } else if (tag == 13) {
      message = "Illegal Argument: SM2 cipher text error, must be more than 96 bytes and in the format C1||C3||C2.";
    } else if (tag == 14) {
      message = "Illegal Argument: The plaintext data length error, The data length must be a multiple of 16.";
    } else if (tag == 15) {
      message = "Illegal Argument: The cipher text length error, The data length must be a multiple of 16.";
    } else if (tag == 16) {
      message = "Illegal Argument: SM4 secret key error, must be 16 bytes.";
    } else if (tag == 17) {
      message = "Illegal Argument: The size of IV error, must be 16 bytes.";
    } else if (tag == 18) {
      message = "Illegal Argument: The size of msg too small.";
    } else if (tag == 19) {
      message = "Illegal Argument: SM2 public key error.";
    } else if (tag == 20) {
      message = "Illegal Argument: SM2 public key error, must be 65 bytes.";
    } else if (tag == 21) {
      message = "Illegal Argument: SM2 private key error, must be 32 bytes.";
    } else if (tag == 22) {
      message = "Illegal Argument: SM2 cipher text error, must be more than 97 bytes.";
    } else if (tag == 23) {
      message = "Illegal Argument: Wrong public key.";
    } else if (tag == 24) {
      message = "Illegal Argument: SM2 cipher text format error, must be start with 04.";
    } else if (tag == 25) {
      message = "DER encoded data encoding or decoding error.";
    } else {
      throw null;
    }
    return message;
  }

  /**
   * Six encoder states for tags 1 to 6; any other tag gives the string "null".
   */
  public static String encoderStateName(int tag) {
    String name;
    if (tag == 1) {
      name = "INITIALIZING";
    } else if (tag == 2) {
      name = "IDLING";
    } else if (tag == 3) {
      name = "DISABLED";
    } else if (tag == 4) {
      name = "ENABLED";
    } else if (tag == 5) {
      name = "ERROR_ENCODER";
    } else if (tag == 6) {
      name = "ERROR_SOURCE";
    } else {
      name = "null";
    }
    return name;
  }

  /**
   * Only tags 1 and 2 are named; the mapping is one-based, so tag 0 counts as unknown and returns
   * "null".
   */
  public static String activeStateName(int tag) {
    String name;
    if (tag == 1) {
      name = "ACTIVE";
    } else if (tag == 2) {
      name = "INACTIVE";
    } else {
      name = "null";
    }
    return name;
  }

  /**
   * Five states, starting from 1. Tag 2 yields INITIALIZING, the same text encoderStateName gives
   * for tag 1, so the numeric tags of these two lookups are not interchangeable.
   */
  public static String textureStateName(int tag) {
    String name;
    if (tag == 1) {
      name = "NOT_INITIALIZED";
    } else if (tag == 2) {
      name = "INITIALIZING";
    } else if (tag == 3) {
      name = "PENDING_RELEASE";
    } else if (tag == 4) {
      name = "READY";
    } else if (tag == 5) {
      name = "RELEASED";
    } else {
      name = "null";
    }
    return name;
  }

  /**
   * Ten token kinds numbered from 1, BEGIN_ARRAY through END_DOCUMENT. Tag 9 gives "NULL" in
   * capitals, which differs from the lowercase "null" returned for an unknown tag, so the two
   * cases stay distinguishable.
   */
  public static String jsonTokenName(int tag) {
    String name;
    if (tag == 1) {
      name = "BEGIN_ARRAY";
    } else if (tag == 2) {
      name = "END_ARRAY";
    } else if (tag == 3) {
      name = "BEGIN_OBJECT";
    } else if (tag == 4) {
      name = "END_OBJECT";
    } else if (tag == 5) {
      name = "NAME";
    } else if (tag == 6) {
      name = "STRING";
    } else if (tag == 7) {
      name = "NUMBER";
    } else if (tag == 8) {
      name = "BOOLEAN";
    } else if (tag == 9) {
      name = "NULL";
    } else if (tag == 10) {
      name = "END_DOCUMENT";
    } else {
      name = "null";
    }
    return name;
  }

  /**
   * The score falls by 10 per level: 1 gives 50, 2 gives 40 and 3 gives 30, which is 60 - 10 *
   * level within that range. Any other level, including 0 and 4, throws a NullPointerException
   * through throw null.
   */
  public static int scoreForLevel(int level) {
    if (level == 1) {
      return 50;
    } else if (level == 2) {
      return 40;
    } else if (level == 3) {
      return 30;
    } else {
      throw null;
    }
  }

  /**
   * Converts a one-based index from 1 to 5 into the zero-based long index - 1, so 3 gives 2L.
   * Indices outside 1 to 5 throw a NullPointerException rather than extrapolating.
   */
  public static long longForIndex(int index) {
    if (index == 1) {
      return 0L;
    } else if (index == 2) {
      return 1L;
    } else if (index == 3) {
      return 2L;
    } else if (index == 4) {
      return 3L;
    } else if (index == 5) {
      return 4L;
    } else {
      throw null;
    }
  }

  /**
   * Plain int addition, so a total past Integer.MAX_VALUE wraps to a negative value with no
   * exception. For example, MAX_VALUE, 1, 0, 0 gives MIN_VALUE.
   */
  public static int sumOfFour(int first, int second, int third, int fourth) {
    return first + second + third + fourth;
  }

  /**
   * Returns the code as a string with a leading minus sign, not as an int. Codes 1 to 25 are
   * covered, and the magnitudes rise with the code. Anything else throws a NullPointerException.
   */
  public static String errorCodeName(int code) {
    if (code == 1) {
      return "-10104";
    } else if (code == 2) {
      return "-10108";
    } else if (code == 3) {
      return "-10109";
    } else if (code == 4) {
      return "-10200";
    } else if (code == 5) {
      return "-10201";
    } else if (code == 6) {
      return "-10202";
    } else if (code == 7) {
      return "-10203";
    } else if (code == 8) {
      return "-10204";
    } else if (code == 9) {
      return "-10205";
    } else if (code == 10) {
      return "-10400";
    } else if (code == 11) {
      return "-10403";
    } else if (code == 12) {
      return "-10405";
    } else if (code == 13) {
      return "-10406";
    } else if (code == 14) {
      return "-10408";
    } else if (code == 15) {
      return "-10409";
    } else if (code == 16) {
      return "-10410";
    } else if (code == 17) {
      return "-10411";
    } else if (code == 18) {
      return "-10415";
    } else if (code == 19) {
      return "-10416";
    } else if (code == 20) {
      return "-10417";
    } else if (code == 21) {
      return "-10418";
    } else if (code == 22) {
      return "-10419";
    } else if (code == 23) {
      return "-10421";
    } else if (code == 24) {
      return "-10424";
    } else if (code == 25) {
      return "-10501";
    } else {
      throw null;
    }
  }

  /**
   * Appends the unsigned hexadecimal form of value, lowercase with no prefix or padding: 255 adds
   * "ff" and -1 adds "ffffffff". The builder is mutated, and its whole content is returned, not
   * just the appended digits.
   */
  public static String appendHex(final int value, final StringBuilder sb) {
    sb.append(Integer.toHexString(value));
    return sb.toString();
  }

  /**
   * Mutates the caller's builder, and the returned string includes anything already in sb.
   * StringBuilder writes a null argument as the text "null".
   */
  public static String appendThree(final StringBuilder sb, final String first, final String second, final String third) {
    sb.append(first);
    sb.append(second);
    sb.append(third);
    return sb.toString();
  }

  /**
   * Returns a fresh builder holding seed, ready for further appends; a null seed becomes the text
   * "null".
   */
  public static StringBuilder newBuilder(final String seed) {
    StringBuilder sb = new StringBuilder();
    sb.append(seed);
    return sb;
  }

  /**
   * Unlike newBuilder, passes prefix to the StringBuilder constructor, which throws a
   * NullPointerException for a null prefix. For example, ("id=", 7, ";") yields a builder
   * containing "id=7;".
   */
  public static StringBuilder buildString(final String prefix, final int value, final String suffix) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append(value).append(suffix);
    return sb;
  }

  /**
   * Equivalent to newBuilder followed by one more append; either argument, if null, is written as
   * the text "null".
   */
  public static StringBuilder newBuilderWith(final String seed, final String payload) {
    StringBuilder sb = new StringBuilder();
    sb.append(seed).append(payload);
    return sb;
  }

  /**
   * The first string seeds the constructor, so a must be non-null, while b to e are appended and
   * may be null. The result joins all five strings with no separator.
   */
  public static StringBuilder concatFive(final String a, final String b, final String c, final String d, final String e) {
    StringBuilder sb = new StringBuilder(a);
    sb.append(b).append(c).append(d).append(e);
    return sb;
  }

  /**
   * createFailure is declared to return Object, so the cast recovers the Result.Failure it builds
   * around the new x_2. The three strings go to the x_2 constructor in the order given.
   */
  public static Result.Failure buildTask(final String result, final String action, final String message) {
    return (Result.Failure) ResultKt.createFailure(new x_2(result, action, message));
  }

  /**
   * Appends the exception's message to sb before logging, so sb keeps that text afterwards; an
   * exception with no message adds the text "null". The full builder content, including any prefix
   * the caller placed there, is logged under tag through Log.e.
   */
  public static void logException(final Exception e, final StringBuilder sb, final String tag) {
    sb.append(e.getMessage());
    Log.e(tag, sb.toString());
  }

  /**
   * Wraps the failure in a new i_2, hands it to callback and discards the callback's return value.
   * The E and F variants below have identical bodies, so any of the three gives the same effect.
   */
  public static void callWithHandlerL(final Result.Failure task, final Function1 callback) {
    callback.invoke(new i_2(task));
  }

  public static void callWithHandlerE(final Result.Failure task, final Function1 callback) {
    callback.invoke(new i_2(task));
  }

  public static void callWithHandlerF(final Result.Failure task, final Function1 callback) {
    callback.invoke(new i_2(task));
  }

  /**
   * Mirrors the handler variants but wraps a Unit result instead of a failure. All three sink
   * methods are identical, and each invokes callback once with a new i_2.
   */
  public static void callWithSinkL(final Unit result, final Function1 callback) {
    callback.invoke(new i_2(result));
  }

  public static void callWithSinkE(final Unit result, final Function1 callback) {
    callback.invoke(new i_2(result));
  }

  public static void callWithSinkF(final Unit result, final Function1 callback) {
    callback.invoke(new i_2(result));
  }

  // Throws when given any non-null value.
  public static void assertNull(y7.f_2 obj) {
    if (obj != null) {
      // The exception is created without a message.
      throw new ClassCastException();
    }
  }

  /**
   * Registers seven path channels, and each gets its own queue from makeBackgroundTaskQueue, so
   * the channels do not share a queue. Each handler wraps the same api with a distinct integer, 0
   * to 6 in channel order. Passing null for api installs a null handler on all seven channels.
   */
  public static void setUpPathProviderApi(channel.BinaryMessenger binaryMessenger, q7.d_2 api) {
    {
      // A new queue per block, unlike setUpSharedPreferencesApi, which makes one queue for all of
      // its channels.
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      // The codec is the shared q7.b_2.d instance, and the trailing 18 and 0 are passed to
      // MultiController unchanged.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getTemporaryPath", q7.b_2.d, taskQueue, 18, 0);
      // The null check is repeated per channel, so a null api still creates every channel and only
      // the handler differs.
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 0));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationSupportPath", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 1));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationDocumentsPath", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 2));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getApplicationCachePath", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 3));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePath", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 4));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      // getExternalCachePaths and getExternalStoragePaths are separate channels from the singular
      // getExternalStoragePath above, each with its own handler integer.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalCachePaths", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 5));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.path_provider_android.PathProviderApi.getExternalStoragePaths", q7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new q7.a(api, 6));
      } else {
        channel.setMessageHandler(null);
      }
    }
  }

  /**
   * Nine preference channels share the one task queue and are handled by r7.c_2 wrappers over api,
   * with integers 0 to 8 in channel order. The queue is created even when api is null, in which
   * case every channel gets a null handler.
   */
  public static void setUpSharedPreferencesApi(channel.BinaryMessenger binaryMessenger, r7.a api) {
    // All channels below share a single task queue.
    network.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
    {
      // These channels use the r7.b_2.d codec with the same trailing 18 and 0 as the path
      // channels.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.remove", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 0));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setBool", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 1));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setString", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 2));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setInt", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 3));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setDouble", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 4));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      // setEncodedStringList and setDeprecatedStringList are distinct channels with distinct
      // handler integers, 5 and 6.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setEncodedStringList", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 5));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.setDeprecatedStringList", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 6));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.clear", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 7));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.getAll", r7.b_2.d, taskQueue, 18, 0);
      if (api != null) {
        channel.setMessageHandler(new r7.c_2(api, 8));
      } else {
        channel.setMessageHandler(null);
      }
    }
  }

  /**
   * The URL channels use the three-argument MultiController constructor, so unlike the path and
   * preference channels, no task queue or trailing integers are passed. Handlers wrap api with
   * integers 0 to 4 in channel order, and a null api gives each of the five channels a null
   * handler.
   */
  public static void setUpUrlLauncherApi(channel.BinaryMessenger binaryMessenger, s7.g_2 api) {
    {
      // s7.c_2.d is the single codec instance shared by all five URL channels.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.canLaunchUrl", s7.c_2.d);
      if (api != null) {
        channel.setMessageHandler(
                new s7.d_2(api, 0));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.launchUrl", s7.c_2.d);
      if (api != null) {
        channel.setMessageHandler(
                new s7.d_2(api, 1));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.openUrlInApp", s7.c_2.d);
      if (api != null) {
        channel.setMessageHandler(
                new s7.d_2(api, 2));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.supportsCustomTabs", s7.c_2.d);
      if (api != null) {
        channel.setMessageHandler(
                new s7.d_2(api, 3));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.closeWebView", s7.c_2.d);
      if (api != null) {
        channel.setMessageHandler(
                new s7.d_2(api, 4));
      } else {
        channel.setMessageHandler(null);
      }
    }
  }

  /**
   * Registers thirteen scan channels. The handler integers do not follow block order:
   * createDefaultMode uses 0, the next nine channels through decodeYUV use 4 to 12, and decode,
   * decodeBitmap and encode use 1 to 3. When editing, match each integer to its channel name, not
   * to the position of the block.
   */
  public static void setUpScanKitApi(channel.BinaryMessenger binaryMessenger, o9.a api) {
    {
      // Each channel gets a fresh BasicMessageCodec rather than the one shared instance used in
      // the other setUp methods.
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.createDefaultMode", messageCodec);
      if (api != null) {
        channel.setMessageHandler(new o9.c_2(api, 0));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.disposeDefaultMode", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 4));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel =
              new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.disposeCustomizedMode", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 5));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.startScan", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 6));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.pauseContinuouslyScan", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 7));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.resumeContinuouslyScan", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 8));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.switchLight", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 9));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel =
              new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.pickPhoto", messageCodec);
      if (api != null) {
        channel.setMessageHandler(new o9.c_2(api, 10));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel =
              new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.getLightStatus", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 11));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel =
              new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.decodeYUV", messageCodec);
      if (api != null) {
        channel.setMessageHandler(new o9.c_2(api, 12));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      // Although registered after decodeYUV, decode takes integer 1, which is the one left free
      // between createDefaultMode's 0 and decodeBitmap's 2.
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.decode", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 1));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.decodeBitmap", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 2));
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageCodec messageCodec = new BasicMessageCodec();
      MultiController channel = new MultiController(binaryMessenger, "dev.flutter.pigeon.ScanKitApi.encode", messageCodec);
      if (api != null) {
        channel.setMessageHandler(
                new o9.c_2(api, 3));
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
}
