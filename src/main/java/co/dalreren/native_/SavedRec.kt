/*
 * Immutable holder of a surah number, ayah list and metadata.
 */
package co.dalreren.native_

class SavedRec(val id:String, val surah:Int, val name:String, val ayahs:List<Int>,
               val created:Long, val seconds:Double, val mode:String)
