/*
 * Holds the shared string and number keys used across the app. They name the Flutter method
 * channels and their methods, user-facing payment messages, shared-preference and API keys,
 * database column names, reader and player event names, URL parameters, file suffixes and time
 * intervals. Both ends of each exchange must use the same literal, so changing a value here breaks
 * any peer that still sends or expects the old one.
 */
package pl.alretix.videopoint

object Consts {
    //web urls
    const val COVER_BASE_URL = "https://static.example/global/okladki/"
    const val BIG_COVER = "326x466/"
    const val COVER_EXT = ".jpg"
    const val API_BASE_URL = "https://api.example/rest/app/"

    //channels
    const val METHOD_CHANNEL = "pl.alretix.videopoint.channel"
    const val METHOD_INFO_DIALOG = "infoDailog"
    const val METHOD_NEW_CARD_DATA = "newCardData"
    const val METHOD_SET_ORDER_STATUS = "setOrderStatus"

    /**
     * A second channel, separate from METHOD_CHANNEL, for price and purchase related calls.
     */
    const val PRICE_METHOD_CHANNEL = "pl.alretix.videopoint.priceChannel"
    const val METHOD_BOOK_BOUGHT = "bookBought"
    const val METHOD_ONECLICK_RELOAD = "oneclickReload"
    /**
     * DownloadHandler invokes this method when the download service asks for a new login.
     */
    const val METHOD_RE_LOG_IN = "reLogIn"

    //payment information
    const val INFO_NEW_CARD_ERROR = "Dodanie karty płatniczej nie powiodło się. "
    const val INFO_PAYMENT_PAYMETHOD_DISABLED =
        "Wybrana metoda płatności jest niedostępna. "
    const val INFO_PAYMENT_ERROR = "Transakcja nie powiodła się. "
    const val INFO_PAYMENT_CANCELED = "Płatność została anulowana. "
    const val INFO_PAYMENT_NO_BLIK_CODE = "Nie wprowadzono kodu BLIK. "
    const val INFO_ERROR = "Wystąpił błąd. "

    //POS
    const val POS_ID: String = "YOUR_POS_ID"

    //other consts
    const val FRONT = "front_text"
    const val BACK = "back_text"
    const val DELAY: Long = 100
    /**
     * Tab positions are consecutive indices from 0 to 3.
     */
    const val TAB_PLAY = 0
    const val TAB_LIST = 1
    const val TAB_BOOKMARKS = 2
    const val TAB_DOWNLOAD = 3
    const val THEME_DARK = "Ciemny"
    const val THEME_LIGHT = "Jasny"
    const val THEME_FOLLOW_SYSTEM = "Systemowy"
    const val ISO_8859_2 = "ISO-8859-2"

    // Consts used for sharedpreferences storage
    const val FLUTTER_SHARED_PREFERENCES = "FlutterSharedPreferences"
    const val NULL = "NULL"
    const val SHOWED_READER_TUTORIAL = "reader_tutorial"
    const val SHOWED_PLAYER_TUTORIAL = "player_tutorial"
    const val TROYA = "troya"

    // Consts used by api requests
    const val STATUS = "status"
    const val OK = "ok"
    const val GET = "get"
    const val SET = "set"
    const val ADD = "add"
    const val EDIT = "edit"
    const val DELETE = "delete"
    const val RELOAD = "reload"
    const val ONECLICK = "oneclick"
    /**
     * Holds the same text as FRAGMENT_SUFFIX.
     */
    const val FRAG = "_fragment"

    // Consts used by databases
    const val ID = "id"
    const val NAME = "name"
    const val HASH_CODE = "hash_code"
    const val DESCRIPTION = "description"
    const val TIMESTAMP = "ts"
    const val PATH = "path"

    //download status
    const val DOWNLOAD_IN_PROGRESS = 1

    // Consts used by readium
    const val TITLE = "title"
    const val LOCATOR = "locator"
    const val PDF = "pdf"
    const val EPUB = "epub"
    const val READER_TYPE = "type"
    const val READER_BOOKMARKS = "notes"
    /**
     * Entry type codes 0, 1 and 2 tell table-of-contents entries, bookmarks and notes apart.
     */
    const val TYPE_TOC = 0
    const val TYPE_BOOKMARK = 1
    const val TYPE_NOTE = 2

    //event sink types
    const val ERROR = "error"
    const val INDEX = "index"
    const val MESSAGE = "message"
    const val EVENT_TOC = "ebook_toc"
    const val EVENT_SHOW_DESCRIPTION = "show_description"
    const val EVENT_BOOK_TROYA_FORMAT = "book_troya_format"
    const val EVENT_TEXT_TO_SPEECH = "text_to_speech"
    const val EVENT_TEXT_TO_SPEECH_ERROR = "text_to_speech_error"
    const val EVENT_ADD_NOTE = "add_note"
    const val EVENT_ADD_BOOKMARK = "add_bookmark"
    const val EVENT_PLAYER_DOWNLOAD = "player_download"
    /**
     * Holds the same text as INDEX.
     */
    const val EVENT_INDEX = "index"
    const val EVENT_SPEED = "set_speed"
    const val EVENT_VALUE = "value"
    const val EVENT_SET_SLEEP = "set_sleep"

    //url parameters
    const val SEOLINK = "seolink"
    const val ORDERID = "orderid"
    const val HASH = "hash"
    const val EXTENSION = "ext"
    const val URL = "url"
    const val KOSZYK = "koszyk"

    //flashcards
    const val HAS_LEARNED = "has_learned"
    const val FLASHCARD_DECKS = "decks"
    const val FLASHCARDS = "flashcards"
    const val WAITING = "waiting"
    const val TINT = "tint"
    const val TIME = "time"
    const val SUCCESS = "success"

    //player and reader consts
    const val VIDEO_SUFFIX = "_w"
    const val FRAGMENT_SUFFIX = "_fragment"
    const val EBOOK_SUFFIX = "_ebook"
    const val JSON_EXT = ".json"
    const val JPG_EXT = ".jpg"
    const val MP3 = "mp3"
    const val JSON = "json"
    const val MP4_EXT = ".mp4"
    const val MP4 = "mp4"

    //time consts
    //Time Interval - 1hour
    const val ONE_HOUR: Long = 1000 * 60 * 60
    /**
     * DownloadNotification uses this value as its minimum gap between progress updates.
     */
    const val DELAY_ONE_SEC: Long = 1000

    //error message
    const val NONE = 404
    const val ERR_UNLOGGED = "err_unlogged"
    const val ERR_GENERATE = "err_generate"
}
