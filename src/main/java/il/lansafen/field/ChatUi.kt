package il.lansafen.field

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// מצב פאנל צ'אט (פתוח/סגור) + מונה הודעות שלא נקראו.
object ChatUi {
    val open = mutableStateOf(false)
    val unread = mutableStateOf(0)
}
