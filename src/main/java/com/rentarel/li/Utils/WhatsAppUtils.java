/*
 * Static helpers for reaching the chat app's media folders: they map folder names to numeric media
 * types and back, check and request the Android 13 media permissions, and keep a storage-access
 * tree URI in private preferences. savePermissionsForWAFolder writes that URI under key URI in the
 * MYURI preferences file, and hasPermissionForWhatsAppFolder reads the same file and key, so a
 * save must come before that check can return true. get_WA_folders and getMediaType are exact
 * inverses over types 1 to 7. The other methods build a device description, an explicit settings
 * intent and a table of deleted-message texts per locale tag.
 */
package com.rentarel.li.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Declared final and holds only static members, so callers use it through the class name and never
 * subclass it.
 */
public final class WhatsAppUtils {
    /**
     * Array order differs from the numeric media types, and get_WA_folders reads fixed indexes
     * from it: type 1 reads index 6, Voice Notes. Reordering or inserting entries changes what
     * every type returns, so that switch and the names in getMediaType must be updated together.
     */
    public static final String[] WA_FOLDERS = new String[]{"WhatsApp Audio", "WhatsApp Documents", "WhatsApp Animated Gifs", "WhatsApp Images",
            "WhatsApp Stickers", "WhatsApp Video", "WhatsApp Voice Notes"};
    /**
     * Holds a single package name, the same string hard-coded in createDataUsageIntent.
     */
    public static final String[] WHATSAPP_PACKAGES = new String[]{"com.whatsapp"};

    public static final int REQUEST_CODE_WA_FOLDER_PER = 42;

    /**
     * Returns the absolute path of the app's private internal files directory, which needs no
     * storage permission.
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Joins the text 1.1, manufacturer, model, SDK level and default locale with no separator
     * after 1.1. For example, manufacturer M, model X1, SDK 34 and locale en_US give "1.1M X1 (API
     * 34)" followed by a newline and "Loc: en_US".
     */
    public static String getDeviceInfo() {
        return "1.1" + Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")\nLoc: " + Locale.getDefault().toString();
    }

    /**
     * Request code handed to ActivityCompat.requestPermissions in requestMediaPermissions; the
     * activity's permission result callback receives this same code.
     */
    static int PERMISSION_ALL = 101;
    /**
     * The three granular media read permissions that exist from API 33 onward; hasMediaPermissions
     * checks them only on that level or above.
     */
    static String[] PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Stops at the first permission that is not granted and returns false. It returns true when
     * all are granted, when the array is empty, and also when context or permissions is null,
     * because the loop is then skipped.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if(context != null && permissions != null) {
            for(String permission : permissions) {
                if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The check passes only when a URI string was saved earlier and the tree it names can still be
     * read. Without a saved string it returns false and builds no DocumentFile.
     */
    public static boolean hasPermissionForWhatsAppFolder(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("MYURI", Context.MODE_PRIVATE);
        // read the saved tree uri of the WhatsApp folder
        String uriString = mSharedPreferences.getString("URI", null);
        // Logs the stored URI, or null when nothing is saved, at error level under tag abc.
        Log.e("abc", "===========uriString===========" + uriString);

        if (uriString == null) {
            return false;
        }

        // fromTreeUri can return null, so the null check below must stay ahead of canRead to avoid
        // a NullPointerException.
        DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(uriString));
        //if file is not null we are checking if we can read a folder and returning true.
        if (file != null && file.canRead()) {
            return true;
        }

        return false;
    }

    /**
     * Must use the same file name MYURI and key URI that hasPermissionForWhatsAppFolder reads, or
     * the saved folder is never found. A null uri throws on toString before anything is written.
     */
    public static void savePermissionsForWAFolder(Context context, Uri uri) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("MYURI", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a check made right after this call already sees the new URI.
        SharedPreferences.Editor myEdit = mSharedPreferences.edit();

        // storing the uri string in sharedPreferences.
        myEdit.putString("URI", uri.toString());

        // after editing the values in sharedpreferences.
        // we are saving this in apply method.
        myEdit.apply();
    }
    /**
     * Maps a media type to a folder name, e.g. 3 reads WA_FOLDERS[5], WhatsApp Video. Any type
     * outside 1 to 7 returns an empty string, not null.
     */
    public static String get_WA_folders(int type) {
        switch (type) {
            case 1: return WA_FOLDERS[6];
            case 2: return WA_FOLDERS[3];
            case 3: return WA_FOLDERS[5];
            case 4: return WA_FOLDERS[0];
            case 5: return WA_FOLDERS[1];
            case 6: return WA_FOLDERS[2];
            case 7: return WA_FOLDERS[4];
        }

        return "";
    }
    /**
     * Inverse of get_WA_folders: only the last path segment is compared, so "x/y/WhatsApp Images"
     * gives 2, the same as "WhatsApp Images". A path ending in a slash leaves an empty segment and
     * gives -1, and a null path throws.
     */
    public static int getMediaType(String path) {
        // Paths without a slash are compared whole, so a bare folder name also works.
        if (path.contains("/")) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        // The match is exact and case-sensitive; any other name falls through to -1.
        switch (path) {
            case "WhatsApp Voice Notes":
                return 1;
            case "WhatsApp Images":
                return 2;

            case "WhatsApp Video":
                return 3;

            case "WhatsApp Audio":
                return 4;
            case "WhatsApp Documents":
                return 5;

            case "WhatsApp Animated Gifs":
                return 6;

            case "WhatsApp Stickers":
                return 7;

        }
        return -1;
    }
    /**
     * Builds an explicit intent whose component is the package joined by a dot to
     * SettingsDataUsage; it is only created here, and a caller that starts it gets
     * ActivityNotFoundException if no such activity is installed.
     */
    public static Intent createDataUsageIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.whatsapp", "com.whatsapp" + '.' + "SettingsDataUsage");
        return intent;
    }

    /**
     * Asks only when some permission in PERMISSIONS_33 is missing, and the answer arrives later in
     * the activity's permission result callback with code PERMISSION_ALL. This method returns
     * before the user replies, so callers must not assume access right after calling it.
     */
    public static void requestMediaPermissions(Activity activity)
    {
        // request the media permissions if any of them is missing.
        if (!hasPermissions(activity, PERMISSIONS_33)) {
            // Logged at error level under tag abc whenever the request is about to be made.
            Log.e("abc", "=======hasPermissions====================");
            ActivityCompat.requestPermissions(activity, PERMISSIONS_33, PERMISSION_ALL
                    );
        }

    }

    /**
     * Below API 33 it returns true without checking anything, because the PERMISSIONS_33 entries
     * do not exist there.
     */
    public static boolean hasMediaPermissions(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermissions(context, PERMISSIONS_33);
        }

        return true;
    }

    /**
     * Builds a new list on every call, so callers may change what they get without touching later
     * results. Each row holds the plain deleted text, the deleted-for-everyone text and a locale
     * tag, in that order.
     */
    public static ArrayList<String[]> msgDeletedStr(){
        ArrayList<String[]> mLocalizedDeletedStrings = new ArrayList<String[]>();
        // Tags come in several forms: bare languages such as af, language_country forms matching
        // Locale.toString such as az_AZ, and a resource-qualifier form, b+sr+Latn. A lookup must
        // build the tag in the same form to find a row.
        mLocalizedDeletedStrings.add(new String[]{"Hierdie boodskap was uitgevee", "Hierdie boodskap was van almal uitgevee", "af"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted", "This message was deleted for everyone", "am"});
        mLocalizedDeletedStrings.add(new String[]{"تم حذف هذه الرسالة","تم حذف هذه الرسالة لدى الجميع", "ar"});
        mLocalizedDeletedStrings.add(new String[]{"Bu ismarıc silindi","Bu ismarıc hamı üçün silindi", "az"});
        mLocalizedDeletedStrings.add(new String[]{"Bu ismarıc silindi","Bu ismarıc hamı üçün silindi", "az_AZ"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "b+sr+Latn"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "be"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "be_BY"});
        mLocalizedDeletedStrings.add(new String[]{"Съобщението беше изтрито","Съобщението беше изтрито за всички", "bg"});
        mLocalizedDeletedStrings.add(new String[]{"এই বার্তাটি মুছে ফেলা হয়েছে","এই বার্তাটি সবার জন্য মুছে ফেলা হয়েছে", "bn"});
        mLocalizedDeletedStrings.add(new String[]{"এই বার্তাটি মুছে ফেলা হয়েছে","এই বার্তাটি সবার জন্য মুছে ফেলা হয়েছে", "bn_BD"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "bs"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "bs_BA"});
        mLocalizedDeletedStrings.add(new String[]{"Aquest missatge està esborrat","Aquest missatge ha estat eliminat per a tothom", "ca"});
        mLocalizedDeletedStrings.add(new String[]{"Tato zpráva byla odstraněna","Tato zpráva byla pro všechny odstraněna", "cs"});
        mLocalizedDeletedStrings.add(new String[]{"Denne besked blev slettet.","Denne besked blev slettet hos alle", "da"});
        mLocalizedDeletedStrings.add(new String[]{"Diese Nachricht wurde gelöscht","Diese Nachricht wurde für alle gelöscht", "de"});
        mLocalizedDeletedStrings.add(new String[]{"Αυτό το μήνυμα διαγράφηκε","Το μήνυμα διαγράφηκε από όλους", "el"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "en"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "en_AU"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "en_CA"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "en_GB"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "en_IN"});
        mLocalizedDeletedStrings.add(new String[]{"Este mensaje fue eliminado","Este mensaje fue eliminado para todos", "es"});
        mLocalizedDeletedStrings.add(new String[]{"Este mensaje fue eliminado","Este mensaje fue eliminado para todos", "es_US"});
        mLocalizedDeletedStrings.add(new String[]{"See sõnum on kustutatud","See sõnum on kõigilt kustutatud", "et"});
        mLocalizedDeletedStrings.add(new String[]{"See sõnum on kustutatud","See sõnum on kõigilt kustutatud", "et_EE"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "eu"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "eu_ES"});
        mLocalizedDeletedStrings.add(new String[]{"این پیام حذف شد","این پیام برای همه حذف شد", "fa"});
        mLocalizedDeletedStrings.add(new String[]{"Tämä viesti poistettiin.","Tämä viesti poistettiin kaikilta", "fi"});
        mLocalizedDeletedStrings.add(new String[]{"Ce message a été supprimé","Ce message a été supprimé pour tout le monde", "fr"});
        mLocalizedDeletedStrings.add(new String[]{"Ce message a été supprimé","Ce message a été supprimé pour tout le monde", "fr_CA"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "gl"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "gl_ES"});
        mLocalizedDeletedStrings.add(new String[]{"આ સંદેશ રદ્દ કરાયો","આ સંદેશ બધા માટે રદ્દ કરાયો", "gu"});
        mLocalizedDeletedStrings.add(new String[]{"આ સંદેશ રદ્દ કરાયો","આ સંદેશ બધા માટે રદ્દ કરાયો", "gu_IN"});
        mLocalizedDeletedStrings.add(new String[]{"ההודעה הזו נמחקה","הודעה זו נמחקה", "he"});
        mLocalizedDeletedStrings.add(new String[]{"यह संदेश मिटाया गया","इस संदेश को सभी के लिए मिटाया गया", "hi"});
        mLocalizedDeletedStrings.add(new String[]{"Ova poruka je izbrisana","Ova poruka je izbrisana za svakoga", "hr"});
        mLocalizedDeletedStrings.add(new String[]{"Ez az üzenet törlésre került","Ez az üzenet mindenkinél törlésre került", "hu"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "hy"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "hy_AM"});
        mLocalizedDeletedStrings.add(new String[]{"Pesan ini telah dihapus","Pesan ini telah dihapus untuk semua orang", "id"});
        // Both id and in appear, as they do for he and iw below, because Java's Locale has
        // reported the legacy codes in and iw for Indonesian and Hebrew.
        mLocalizedDeletedStrings.add(new String[]{"Pesan ini telah dihapus","Pesan ini telah dihapus untuk semua orang", "in"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "is"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "is_IS"});
        mLocalizedDeletedStrings.add(new String[]{"Questo messaggio è stato eliminato","Il messaggio è stato eliminato per tutti", "it"});
        // This text starts with the invisible right-to-left mark U+200F, so an exact comparison
        // matches only text that carries the same mark.
        mLocalizedDeletedStrings.add(new String[]{"\u200fההודעה הזו נמחקה","הודעה זו נמחקה", "iw"});
        mLocalizedDeletedStrings.add(new String[]{"このメッセージは削除されました","このメッセージは全員分削除されました", "ja"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ka"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ka_GE"});
        mLocalizedDeletedStrings.add(new String[]{"Бұл хат жойылды","Бұл хат барлығы үшін жойылды", "kk"});
        mLocalizedDeletedStrings.add(new String[]{"Бұл хат жойылды","Бұл хат барлығы үшін жойылды", "kk_KZ"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "km"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "km_KH"});
        mLocalizedDeletedStrings.add(new String[]{"ಈ ಸಂದೇಶವು ಅಳಿಸಲ್ಪಟ್ಟಿದೆ","ಈ ಸಂದೇಶವು ಎಲ್ಲರಿಗೂ ಅಳಿಸಲ್ಪಟ್ಟಿದೆ", "kn"});
        mLocalizedDeletedStrings.add(new String[]{"ಈ ಸಂದೇಶವು ಅಳಿಸಲ್ಪಟ್ಟಿದೆ","ಈ ಸಂದೇಶವು ಎಲ್ಲರಿಗೂ ಅಳಿಸಲ್ಪಟ್ಟಿದೆ", "kn_IN"});
        mLocalizedDeletedStrings.add(new String[]{"이 메시지는 삭제되었습니다","이 메시지는 모든 멤버에게서 삭제되었습니다.", "ko"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ky"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ky_KG"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "lo"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "lo_LA"});
        mLocalizedDeletedStrings.add(new String[]{"Ši žinutė buvo ištrinta","Ši žinutė buvo ištrinta visiems", "lt"});
        mLocalizedDeletedStrings.add(new String[]{"Šī ziņa tika izdzēsta","Šī ziņa tika izdzēsta visiem saņēmējiem", "lv"});
        mLocalizedDeletedStrings.add(new String[]{"Оваа порака беше избришана","Оваа порака беше избришана за сите", "mk"});
        mLocalizedDeletedStrings.add(new String[]{"Оваа порака беше избришана","Оваа порака беше избришана за сите", "mk_MK"});
        mLocalizedDeletedStrings.add(new String[]{"ഈ സന്ദേശം ഇല്ലാതാക്കിയതാണ്","ഈ സന്ദേശം എല്ലാവർക്കും ഇല്ലാതാക്കിയതാണ്", "ml"});
        mLocalizedDeletedStrings.add(new String[]{"ഈ സന്ദേശം ഇല്ലാതാക്കിയതാണ്","ഈ സന്ദേശം എല്ലാവർക്കും ഇല്ലാതാക്കിയതാണ്", "ml_IN"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "mn"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "mn_MN"});
        mLocalizedDeletedStrings.add(new String[]{"हा संदेश हटविण्यात आला होता.","हा संदेश सर्वांसाठी हटविण्यात आला होता", "mr"});
        mLocalizedDeletedStrings.add(new String[]{"हा संदेश हटविण्यात आला होता.","हा संदेश सर्वांसाठी हटविण्यात आला होता", "mr_IN"});
        mLocalizedDeletedStrings.add(new String[]{"Mesej ini telah dipadam","Mesej ini telah dipadam untuk semua orang", "ms"});
        mLocalizedDeletedStrings.add(new String[]{"Mesej ini telah dipadam","Mesej ini telah dipadam untuk semua orang", "ms_MY"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "my"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "nb"});
        mLocalizedDeletedStrings.add(new String[]{"Denne meldingen ble slettet.","Denne meldingen ble slettet for alle", "nb_NO"});
        mLocalizedDeletedStrings.add(new String[]{"Dit bericht is verwijderd","Dit bericht is verwijderd voor iedereen", "nl"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ne"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "ne_NP"});
        // nl already has a row above with different texts, so a search by tag that collects every
        // match returns two rows for nl.
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "nl"});
        mLocalizedDeletedStrings.add(new String[]{"ਇਸ ਸੁਨੇਹੇ ਨੂੰ ਹਟਾਇਆ ਗਿਆ","ਇਸ ਸੁਨੇਹੇ ਨੂੰ ਹਰੇਕ ਲਈ ਹਟਾਇਆ ਗਿਆ ਸੀ", "pa"});
        mLocalizedDeletedStrings.add(new String[]{"ਇਸ ਸੁਨੇਹੇ ਨੂੰ ਹਟਾਇਆ ਗਿਆ","ਇਸ ਸੁਨੇਹੇ ਨੂੰ ਹਰੇਕ ਲਈ ਹਟਾਇਆ ਗਿਆ ਸੀ", "pa_IN"});
        mLocalizedDeletedStrings.add(new String[]{"Ta wiadomość została usunięta","Ta wiadomość została usunięta u wszystkich", "pl"});
        mLocalizedDeletedStrings.add(new String[]{"Esta mensagem foi apagada","Esta mensagem foi apagada para todos", "pt"});
        // pt occurs twice with different wording, and here both columns hold the same sentence, so
        // either form of that text matches this row.
        mLocalizedDeletedStrings.add(new String[]{"Esta mensagem foi apagada pelo remetente.","Esta mensagem foi apagada pelo remetente.", "pt"});
        mLocalizedDeletedStrings.add(new String[]{"Esta mensagem foi apagada","Esta mensagem foi apagada para todos", "pt_BR"});
        mLocalizedDeletedStrings.add(new String[]{"Esta mensagem foi apagada pelo remetente.","Esta mensagem foi apagada pelo remetente.", "pt_PT"});
        mLocalizedDeletedStrings.add(new String[]{"Acest mesaj a fost șters","Acest mesaj a fost șters pentru toată lumea", "ro"});
        mLocalizedDeletedStrings.add(new String[]{"Данное сообщение удалено","Данное сообщение было удалено у всех", "ru"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "si"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "si_LK"});
        mLocalizedDeletedStrings.add(new String[]{"Táto správa bola odstránená","Táto správa bola u všetkých odstránená", "sk"});
        mLocalizedDeletedStrings.add(new String[]{"To sporočilo je bilo izbrisano","To sporočilo je bilo izbrisano za vse", "sl"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "sq"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "sq_AL"});
        mLocalizedDeletedStrings.add(new String[]{"Ова порука је избрисана","Ова порука је избрисана за све", "sr"});
        mLocalizedDeletedStrings.add(new String[]{"Detta meddelande raderades","Detta meddelande raderades för alla", "sv"});
        mLocalizedDeletedStrings.add(new String[]{"Ujumbe huu ulifutwa","Ujumbe huu umefutwa kwa kila mmoja", "sw"});
        mLocalizedDeletedStrings.add(new String[]{"இத்தகவல் திரும்பப்பெறப்பட்டது","இத்தகவல் அனைவரிடத்திலும் அழிக்கப்பட்டது", "ta"});
        mLocalizedDeletedStrings.add(new String[]{"இத்தகவல் திரும்பப்பெறப்பட்டது","இத்தகவல் அனைவரிடத்திலும் அழிக்கப்பட்டது", "ta_IN"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "te"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "te_IN"});
        mLocalizedDeletedStrings.add(new String[]{"ข้อความนี้ได้ถูกลบ","ข้อความนี้ถูกลบสำหรับทุกคน", "th"});
        mLocalizedDeletedStrings.add(new String[]{"Itong mensahe ay binura na","Itong mensahe ay binura na para sa lahat", "tl"});
        mLocalizedDeletedStrings.add(new String[]{"Bu mesaj silindi","Bu mesaj herkes için silindi", "tr"});
        mLocalizedDeletedStrings.add(new String[]{"Це повідомлення було видалено","Це повідомлення було видалено для всіх", "uk"});
        mLocalizedDeletedStrings.add(new String[]{"یہ پیغام حذف کیا گیا","یہ پیغام سب کے لیے حذف کیا گیا", "ur"});
        mLocalizedDeletedStrings.add(new String[]{"یہ پیغام حذف کیا گیا","یہ پیغام سب کے لیے حذف کیا گیا", "ur_PK"});
        mLocalizedDeletedStrings.add(new String[]{"Ushbu xabar o‘chirildi","Ushbu xabar barcha uchun o‘chirildi", "uz"});
        mLocalizedDeletedStrings.add(new String[]{"Ushbu xabar o‘chirildi","Ushbu xabar barcha uchun o‘chirildi", "uz_UZ"});
        mLocalizedDeletedStrings.add(new String[]{"Tin nhắn này đã bị xoá","Tin nhắn đã bị xoá cho mọi người", "vi"});
        // Chinese entries use only country-qualified tags, so a bare zh language tag matches none
        // of these rows.
        mLocalizedDeletedStrings.add(new String[]{"信息已删除","这个信息已为所有人删除", "zh_CN"});
        mLocalizedDeletedStrings.add(new String[]{"此訊息已刪除。","此訊息已為所有人刪除", "zh_HK"});
        mLocalizedDeletedStrings.add(new String[]{"信息已删除","这个信息已为所有人删除", "zh_SG"});
        mLocalizedDeletedStrings.add(new String[]{"此訊息已刪除。","此訊息已為所有人刪除", "zh_TW"});
        mLocalizedDeletedStrings.add(new String[]{"This message was deleted","This message was deleted for everyone", "zu"});

        // Returned without sorting, so rows keep the order in which they were added above.
        return mLocalizedDeletedStrings;
    }


}
