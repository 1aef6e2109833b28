/*
 * Exposes the Yocto resolver as a ScanOrigin. scan() runs resolveYoctoProject, takes the
 * resolver's status code and wraps the single project in ProjectsDetails for getProjectsDetails.
 * On IOException the status stays ERROR and projectsDetails is not updated, so it stays null after
 * a first failed scan.
 */
package org.lorlerix.fs.scanOrigins.yocto;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.scanOrigins.ScanOrigin;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.logger.LoggerFactory;

public class YoctoScanOrigin extends ScanOrigin {
    private static final Logger logger = LoggerFactory.getLogger(YoctoScanOrigin.class);
    private ProjectsDetails projectsDetails;
    private final YoctoDependencyResolver yoctoResolver;
    private static final String YOCTO_PROJECT = "Yocto Project Scan";

    public YoctoScanOrigin(FSAConfigurationManager config) {
        super(config);
        yoctoResolver = new YoctoDependencyResolver(config);
    }

    @Override
    public StatusCode scan() {
        StatusCode status = StatusCode.ERROR;
        try {
            AgentProjectInfo project = yoctoResolver.resolveYoctoProject();
            status = yoctoResolver.getScanStatusCode();
            // The status passed on is the resolver's own, which stays ERROR when any step fails,
            // even though a project object exists.
            projectsDetails = new ProjectsDetails(Collections.singletonList(project), status, "" );
        } catch (IOException e) {
            logger.error("YoctoScanOrigin - scan - Yocto project scan failed - {}",e.getMessage() );
        }

        return status;
    }

    @Override
    public String getScanOriginName() { return YOCTO_PROJECT; }


    public ProjectsDetails getProjectsDetails() {
        return projectsDetails;
    }
}
