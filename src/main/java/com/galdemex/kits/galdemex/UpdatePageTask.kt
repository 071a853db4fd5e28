package com.galdemex.kits.galdemex

import android.os.Handler
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class UpdatePageTask(
        private val handler: Ref.ObjectRef<*>,
        private val update: Ref.ObjectRef<*>
):TimerTask(){

    override fun run() {
        (handler.element as Handler).post(update.element as Runnable)
    }

}
