package com.veldetec.baton.core.md
