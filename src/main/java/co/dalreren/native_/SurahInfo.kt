package co.dalreren.native_

// ── Surah metadata ────────────────────────────────────────────────────────────────

data class SurahInfo(
  val number:  Int,
  val name:    String,
  val english: String,
  val count:   Int,
  val type:    String
)
