// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the relay's REST resource that serves artifact sets to agents from
// the CodestationService in use (CodestationServiceLookup), in the client's format.
package com.ibm.uclab.csrepl.relay.rest;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * GET artifactsets/{id}: a zip of the set's files. Failures of the service give 401, 403, 404, 503
 * (server unreachable), 502 (server failed) or 500.
 */
@Path("artifactsets")
public class ArtifactSetResource {

    @GET
    @Path("{id}")
    public Response getArtifactSet(@PathParam("id") UUID id) {
        ArtifactSetReader reader;
        try {
            reader = CodestationServiceLookup.get().openArtifactSet(id, null);
        }
        catch (IOException e) {
            return Response.status(status(e)).type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }
        StreamingOutput zip = out -> {
            try (ArtifactSetReader r = reader; ZipOutputStream z = new ZipOutputStream(out)) {
                for (CodestationInputStream in; (in = r.read()) != null;) {
                    try (CodestationInputStream file = in) {
                        z.putNextEntry(new ZipEntry(file.getMeta().getPath()));
                        file.transferTo(z);
                        z.closeEntry();
                    }
                }
            }
        };
        return Response.ok(zip, "application/zip").build();
    }

    private static int status(IOException e) {
        if (e instanceof AuthenticationException) {
            return 401;
        }
        if (e instanceof AuthorizationException) {
            return 403;
        }
        if (e instanceof FileNotFoundException) {
            return 404;
        }
        if (e instanceof ServerUnavailableException) {
            return 503;
        }
        return e instanceof ServerFailedException ? 502 : 500;
    }
}
