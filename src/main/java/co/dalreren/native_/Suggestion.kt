/*
 * Bundles an Idea with its score and reason; text and tafsir start empty and can be changed later.
 */
package co.dalreren.native_

class Suggestion(
  val idea: Idea,
  val score: Int,
  val reason: String,
  var text: String = "",
  var tafsir: String = "",
)
