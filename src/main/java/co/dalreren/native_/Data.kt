/*
 * Defines fixed top-level lookup data: reciter entries, selectable fonts, output frame sizes,
 * short Arabic phrases and one Arabic string constant. Everything here is a read-only list or a
 * string value, with no functions or mutable state. The two font lists are matched by position, so
 * their order matters.
 */
package co.dalreren.native_

/**
 * Each Reciter takes three strings: a dotted key, an Arabic display name and a folder-style name
 * that ends in a bitrate tag. Display names are not unique: "ar.husary" and "ar.husarymujawwad"
 * share the same Arabic name, so only their first and third arguments tell them apart.
 */
val RECITERS = listOf(
    Reciter("ar.abdulsamad", "الشيخ عبد الباسط عبد الصمد", "Abdul_Basit_Murattal_192kbps"),
    Reciter("ar.husary", "الشيخ محمود خليل الحصري", "Husary_128kbps"),
    Reciter("ar.minshawi", "الشيخ محمد صديق المنشاوي", "Minshawy_Murattal_128kbps"),
    Reciter("ar.mustafaismail", "الشيخ مصطفى إسماعيل", "Mustafa_Ismail_48kbps"),
    Reciter("ar.mahmoudalibanna", "الشيخ محمود علي البنا", "mahmoud_ali_al_banna_32kbps"),
    Reciter("ar.abdurrahmaansudais", "الشيخ عبد الرحمن السديس", "Abdurrahmaan_As-Sudais_192kbps"),
    Reciter("ar.saoodshuraym", "الشيخ سعود الشريم", "Saood_ash-Shuraym_128kbps"),
    Reciter("ar.mahermuaiqly", "الشيخ ماهر المعيقلي", "MaherAlMuaiqly128kbps"),
    Reciter("ar.abdulbasitmujawwad", "الشيخ عبد الباسط عبد الصمد (مجوّد)", "Abdul_Basit_Mujawwad_128kbps"),
    Reciter("ar.minshawimujawwad", "الشيخ محمد صديق المنشاوي (مجوّد)", "Minshawy_Mujawwad_192kbps"),
    Reciter("ar.hudhaify", "الشيخ علي الحذيفي", "Hudhaify_128kbps"),
    Reciter("ar.husarymuallim", "الشيخ الحصري (المعلّم)", "Husary_Muallim_128kbps"),
    Reciter("ar.aymansowaid", "الشيخ أيمن سويد", "Ayman_Sowaid_64kbps"),
    Reciter("ar.khalefatunaiji", "الشيخ خليفة الطنيجي", "khalefa_al_tunaiji_64kbps"),
    Reciter("ar.ibrahimakhdar", "الشيخ إبراهيم الأخضر", "Ibrahim_Akhdar_32kbps"),
    Reciter("ar.alafasy", "الشيخ مشاري راشد العفاسي", "Alafasy_128kbps"),
    Reciter("ar.faresabbad", "الشيخ فارس عباد", "Fares_Abbad_64kbps"),
    Reciter("ar.yasserdussary", "الشيخ ياسر الدوسري", "Yasser_Ad-Dussary_128kbps"),
    Reciter("ar.hanirifai", "الشيخ هاني الرفاعي", "Hani_Rifai_192kbps"),
    Reciter("ar.ahmedajamy", "الشيخ أحمد العجمي", "ahmed_ibn_ali_al_ajamy_128kbps"),
    Reciter("ar.ghamadi", "الشيخ سعد الغامدي", "Ghamadi_40kbps"),
    Reciter("ar.abdullahbasfar", "الشيخ عبد الله بصفر", "Abdullah_Basfar_192kbps"),
    Reciter("ar.alijaber", "الشيخ علي جابر", "Ali_Jaber_64kbps"),
    Reciter("ar.shaatree", "الشيخ أبو بكر الشاطري", "Abu_Bakr_Ash-Shaatree_128kbps"),
    Reciter("ar.nasseralqattami", "الشيخ ناصر القطامي", "Nasser_Alqatami_128kbps"),
    Reciter("ar.muhammadayyoub", "الشيخ محمد أيوب", "Muhammad_Ayyoub_128kbps"),
    Reciter("ar.muhammadjibreel", "الشيخ محمد جبريل", "Muhammad_Jibreel_128kbps"),
    Reciter("ar.husarymujawwad", "الشيخ محمود خليل الحصري", "Husary_128kbps_Mujawwad"),
    Reciter("ar.juhaynee", "الشيخ عبد الله عواد الجهني", "Abdullaah_3awwaad_Al-Juhaynee_128kbps"),
    Reciter("ar.abdullahmatroud", "الشيخ عبد الله مطرود", "Abdullah_Matroud_128kbps"),
    Reciter("ar.ahmedneana", "الشيخ أحمد نعينع", "Ahmed_Neana_128kbps"),
    Reciter("ar.akramalaqimy", "الشيخ أكرم العلاقمي", "Akram_AlAlaqimy_128kbps"),
    Reciter("ar.alihajjajalsuesy", "الشيخ علي حجاج السويسي", "Ali_Hajjaj_AlSuesy_128kbps"),
    Reciter("ar.tablaway", "الشيخ محمد الطبلاوي", "Mohammad_al_Tablaway_128kbps"),
    Reciter("ar.muhammadabdulkareem", "الشيخ محمد عبد الكريم", "Muhammad_AbdulKareem_128kbps"),
    Reciter("ar.muhsinalqasim", "الشيخ محسن القاسم", "Muhsin_Al_Qasim_192kbps"),
    Reciter("ar.nabilrifai", "الشيخ نبيل الرفاعي", "Nabil_Rifa3i_48kbps"),
    Reciter("ar.salaahbukhatir", "الشيخ صلاح عبد الرحمن بخاطر", "Salaah_AbdulRahman_Bukhatir_128kbps"),
    Reciter("ar.salahbudair", "الشيخ صلاح البدير", "Salah_Al_Budair_128kbps"),
    Reciter("ar.sahlyassin", "الشيخ سهل ياسين", "Sahl_Yassin_128kbps"),
    Reciter("ar.yasersalamah", "الشيخ ياسر سلامة", "Yaser_Salamah_128kbps"),
    Reciter("ar.khalidalqahtani", "الشيخ خالد عبد الله القحطاني", "Khaalid_Abdullaah_al-Qahtaanee_192kbps"),
)

/**
 * Display names for the fonts, 10 entries that pair by index with FONT_RES below. For example,
 * index 2 "Scheherazade New" goes with R.font.scheherazade.
 */
val FONT_NAMES = listOf("Amiri", "Cairo", "Scheherazade New", "Noto Naskh Arabic",
    "Tajawal", "Almarai", "El Messiri", "IBM Plex Sans Arabic", "Noto Kufi Arabic", "Readex Pro")
/**
 * Must keep the same length and order as FONT_NAMES. Inserting, removing or reordering an entry in
 * only one list would pair a name with the wrong font resource.
 */
val FONT_RES = listOf(R.font.amiri, R.font.cairo, R.font.scheherazade, R.font.naskh,
    R.font.tajawal, R.font.almarai, R.font.elmessiri, R.font.plex, R.font.kufi, R.font.readex)

/**
 * Each Triple holds width, height and an Arabic label, in that order. The label marking 1080x1920
 * as vertical confirms that width comes first. The ratios are 1080/1920 = 9:16, 1080/1080 = 1:1
 * and 1920/1080 = 16:9.
 */
val SIZES = listOf(
    Triple(1080, 1920, "عمودي — ريلز وشورتس"),
    Triple(1080, 1080, "مربع — إنستغرام"),
    Triple(1920, 1080, "أفقي — يوتيوب"),
)

/**
 * Eight short Arabic phrases stored as a plain list, with no key attached to each one.
 */
val HOOKS = listOf("تأمل هذه الآية", "رسالة لقلبك", "كلمات تلامس الروح", "لحظة تدبر",
    "أنصت بقلبك", "آية تغيّر نظرتك", "خذ من القرآن نورًا", "لا تمرّ على هذه الآية")

val BASMALA = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u064e\u0651\u0647\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0671\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650"
