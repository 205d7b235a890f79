/*
 * Checks, on a live OpenGL context, how the render pipeline's framebuffer and the LOD pass treat
 * stencil state outside and inside portal layers. The context is created once. Each test builds
 * immutable textures and reads back framebuffer attachments by name.
 */
package neoportals.compat;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL45C.*;
import static velretix.imm_ptl.core.render.context_management.PortalRendering.*;

import com.mojang.blaze3d.opengl.*;
import me.cortex.voxy.client.core.*;
import org.junit.jupiter.api.*;

// On a real OpenGL context (in CI, Mesa's software renderer under Xvfb).
class GlCompatTest extends neoportals.HostTest {
    @BeforeAll
    static void context() {
        // Skips the class when no display exists instead of failing glfwInit.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        assertTrue(glfwInit());
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwMakeContextCurrent(glfwCreateWindow(16, 16, "gl", 0, 0));
        org.lwjgl.opengl.GL.createCapabilities();
    }

    /**
     * Portal layers are static state, so popping them all keeps one test's portals out of the
     * next.
     */
    @AfterEach
    void leavePortals() {
        while (isRendering()) popPortalLayer();
    }

    static int texture(int format) {
        int t = glCreateTextures(GL_TEXTURE_2D);
        glTextureStorage2D(t, 1, format, 16, 16);
        return t;
    }

    /**
     * Yields 0 when nothing is attached.
     */
    static int attached(int fbo, int attachment) {
        return glGetNamedFramebufferAttachmentParameteri(fbo, attachment, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    }

    @Test
    void depthStencilAttachedWhereDepthIs() {
        var p = new AbstractRenderPipeline();
        int d = texture(GL_DEPTH_COMPONENT24), ds = texture(GL_DEPTH24_STENCIL8);
        assertEquals(ds, attached(new GlTextureView(texture(GL_RGBA8)).createFbo(new DirectStateAccess(), ds), GL_STENCIL_ATTACHMENT));
        p.runPipeline(d);
        // A depth-only texture must leave the stencil attachment empty.
        assertTrue(attached(p.fb.id, GL_DEPTH_ATTACHMENT) == d && attached(p.fb.id, GL_STENCIL_ATTACHMENT) == 0);
        p.runPipeline(ds);
        assertEquals(ds, attached(p.fb.id, GL_STENCIL_ATTACHMENT));
    }

    @Test
    void stencilLimitAndTrackerInLodPass() {
        var pipeline = new AbstractRenderPipeline();
        var system = new VoxyRenderSystem(null);
        // Enabled first, so the assertion proves transformBlitDepth turns stencil off outside
        // portals.
        glEnable(GL_STENCIL_TEST);
        pipeline.transformBlitDepth();
        assertFalse(glIsEnabled(GL_STENCIL_TEST));
        system.renderOpaque(100, 50);
        CompatTest.enterPortal();
        system.renderOpaque(900, 900);
        // Inside one portal the reference is 1, and centerZ keeps 50 rather than taking 900.
        assertTrue(glIsEnabled(GL_STENCIL_TEST) && glGetInteger(GL_STENCIL_REF) == 1 && system.renderDistanceTracker.centerZ == 50);
        CompatTest.enterPortal();
        pipeline.transformBlitDepth();
        // The reference follows portal depth, here 2 after two entries.
        assertTrue(glIsEnabled(GL_STENCIL_TEST) && glGetInteger(GL_STENCIL_REF) == 2);
    }
}
