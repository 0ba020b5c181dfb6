package com.veldetec.baton.ui.tasks

import com.veldetec.baton.core.staffd.ProjectDto

private class ProjectRecencyComparator : Comparator<ProjectDto> {
    /**
     * Newest first: each project ranks by its later timestamp.
     */
    override fun compare(a: ProjectDto, b: ProjectDto): Int =
        compareValues(
            maxOf(b.last_activity_at, b.created_at),
            maxOf(a.last_activity_at, a.created_at),
        )
}
