package com.veldetec.baton.ui.notes
