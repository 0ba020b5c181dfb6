package com.veldetec.baton.ui.tasks

import com.veldetec.baton.core.staffd.ProjectDto

internal class RefreshProjectsComparator : Comparator<ProjectDto> {
    /**
     * Newest first: descending by the later of last activity and creation time.
     */
    override fun compare(a: ProjectDto, b: ProjectDto): Int =
        compareValues(
            maxOf(b.last_activity_at, b.created_at),
            maxOf(a.last_activity_at, a.created_at),
        )
}
