/*
 * Copies a texture into a framebuffer by drawing a full-screen quad with a small shader program,
 * optionally mirrored vertically. initProgram must run once with a current GL context before
 * drawTexture. It compiles and links the program, reserves the highest vertex attribute slot for
 * positions, and uploads a four-vertex buffer and a four-byte index buffer, then restores the
 * previously bound program and buffers. drawTexture binds the destination framebuffer and
 * viewport, the source texture, the program and the buffers, and draws a triangle strip. When
 * asked, it also restores the position attribute, the array buffer binding and the state captured
 * by GlHelper. release deletes the program and both buffers.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class ShaderBlitter 
{
    
    //-------------------------------------------------------------------------
    final boolean initProgram()
    {

        // construct shader source
        final String vertexShader =
        "\n" +
        "attribute vec4 a_position;\n" +
        "uniform mat4 u_matrix;\n" +
        "\n\n" +
        "#ifdef GL_ES\n" +
        "varying mediump vec2 v_texCoord;\n" +
        "#else\n" +
        "varying vec2 v_texCoord;\n" +
        "#endif\n\n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = u_matrix * a_position;\n" +
        "    v_texCoord =\n" +
        "        0.5*(a_position.xy+vec2(1.0, 1.0));\n" +
        "}\n";

        // Texture coordinates come from the untransformed position as 0.5*(p+1): corner (-1,-1)
        // samples (0,0) and (1,1) samples (1,1), so the matrix can move the output without
        // changing what is sampled. The fragment shader keeps RGB and forces alpha to 1.0.
        final String fragmentShader =
        "\n" +
        "#ifdef GL_ES\n" +
        "precision lowp float;\n" +
        "#endif\n\n" +
        "varying vec2 v_texCoord;\n" +
        "uniform sampler2D u_texture;\n" +
        "\n" +
        "void main()\n" +
        "{\n" +
        "   gl_FragColor = vec4( texture2D(u_texture,\n" +
        "        v_texCoord).xyz, 1.0 );\n" +
        "}\n";

        // create program
        m_program = GLES20.glCreateProgram();

        // compile vertex shader 
        m_vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, vertexShader );
        // Either compile failure returns false before linking; compileShader has already logged
        // the info log.
        if ( m_vertexShader == 0 ) {
            return false;
        }
        // compile fragment shader
        m_fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, fragmentShader );
        if ( m_fragmentShader == 0 ) {
            return false;
        } 
    
        // attach shader and link
        GLES20.glAttachShader( m_program, m_vertexShader );
        GLES20.glAttachShader( m_program, m_fragmentShader );
    
        int[] temp = new int[1];
        NorratiaNative.glGetIntegerv( GLES20.GL_MAX_VERTEX_ATTRIBS, temp, 0 );
        // Uses the highest attribute index, so 8 slots give index 7; the binding must come before
        // glLinkProgram to take effect.
        m_positionAttribute = temp[0]-1;
        GLES20.glBindAttribLocation( m_program, m_positionAttribute, "a_position" );
        GLES20.glLinkProgram( m_program );

        // check to see if program was linked
        int linked[] = new int[1];
        GLES20.glGetProgramiv( m_program, GLES20.GL_LINK_STATUS, linked,
            0);
        // A failed link or validation is only logged, and initProgram still returns true.
        if( linked[0] != GLES20.GL_TRUE )
        {
            Norratia.Logger.warn("Shader link status non-true.\n");
            String log = GLES20.glGetProgramInfoLog( m_program );
            Norratia.Logger.warn(log + "\n");
        }
        else
        {
            GLES20.glValidateProgram( m_program );
          
            int valid[] = new int[1];
            GLES20.glGetProgramiv( m_program, GLES20.GL_VALIDATE_STATUS, valid,
                0 );
                if( valid[0] != GLES20.GL_TRUE )
                {
                Norratia.Logger.warn("Shader validation failure.\n");
                String log = GLES20.glGetProgramInfoLog( m_program );
                Norratia.Logger.warn(log + "\n");
            }
        }

        // clean up shaders
        if ( m_vertexShader != 0 )
        {
            GLES20.glDeleteShader( m_vertexShader );
            m_vertexShader = 0;
        }
        if ( m_fragmentShader != 0 )
        {
            GLES20.glDeleteShader( m_fragmentShader );
            m_fragmentShader = 0;
        }

        // get the current program
        temp = new int[1];
        // The current program is saved so that using ours to read uniform locations leaves the
        // caller's program in place afterwards.
        NorratiaNative.glGetIntegerv( GLES20.GL_CURRENT_PROGRAM, temp, 0 );
        final int previousProgramId = temp[0];

        // this is the program we are going to render with
        GLES20.glUseProgram( m_program );
        m_textureUniform = GLES20.glGetUniformLocation( m_program,
            "u_texture" );
        m_matrixUniform = GLES20.glGetUniformLocation( m_program,
            "u_matrix" );

        // get vertex buffer
        temp = new int[1];
        // The previous array and element buffer bindings are saved and restored after the uploads
        // below.
        NorratiaNative.glGetIntegerv( GLES20.GL_ARRAY_BUFFER_BINDING, temp, 0 );
        final int previousVertexBufferId = temp[0]; 

        // get index buffer
        temp = new int[1];
        NorratiaNative.glGetIntegerv( GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, temp, 0 );
        final int previousIndexBufferId = temp[0]; 

        temp = new int[1];
        GLES20.glGenBuffers(1, temp, 0);
        m_vertexBuffer = temp[0];

        // Corners in triangle-strip order: triangles (0,1,2) and (1,2,3) cover clip space from -1
        // to 1.
        float vertices[] =
        {
            -1,-1,
            1,-1,
            -1,1,
            1,1
        };

        FloatBuffer vertexBuffer = FloatBuffer.wrap( vertices );
        ByteBuffer indexBuffer = ByteBuffer.wrap(new byte[]{0,1,2,3});

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, m_vertexBuffer );
        // 4 vertices times 2 floats times 4 bytes gives 32 bytes.
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER,
                        (4*2*4),
                        vertexBuffer, GLES20.GL_STATIC_DRAW );

        temp = new int[1];
        GLES20.glGenBuffers(1, temp, 0);
        m_indexBuffer= temp[0];

        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, m_indexBuffer );
        // Four one-byte indices give 4 bytes.
        GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER,
                        (4*1),
                        indexBuffer, GLES20.GL_STATIC_DRAW );

        // restore buffers
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, previousVertexBufferId );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, previousIndexBufferId );

        // restore current program
        GLES20.glUseProgram( previousProgramId ); 

        return true;
    }

    //-------------------------------------------------------------------------
    final void release()
    {
        // The program id is reset to 0, so a second release skips it.
        if( m_program != 0 )
        {
            GLES20.glDeleteProgram( m_program );
            m_program = 0;
        }

        if( m_vertexBuffer != 0 )
        {
            int buffers[] = new int[1];
            buffers[0] = m_vertexBuffer;
            GLES20.glDeleteBuffers( 1, buffers, 0 );
        }

        if( m_indexBuffer != 0 )
        {
            int buffers[] = new int[1];
            buffers[0] = m_indexBuffer;
            GLES20.glDeleteBuffers( 1, buffers, 0 );
        }
    }

    //-------------------------------------------------------------------------
    private static int compileShader( int shaderType, String source )
    {
        // compile shader
        int shader;
        int compiled[] = new int[1];
        // Returns 0, GL's value for no object, for a null source or a failed compile; initProgram
        // treats 0 as failure.
        if ( source == null )
        {
            return 0;
        }

        shader = GLES20.glCreateShader( shaderType );
        GLES20.glShaderSource( shader, source );
        GLES20.glCompileShader( shader );

        // check compile status
        GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, compiled, 0 );
        // A status of 0 is GL_FALSE, meaning the compile failed.
        if ( compiled[0] == 0 )
        {
            Norratia.Logger.warn("Shader compile status non-zero.\n");
            String log = GLES20.glGetShaderInfoLog( shader );
            Norratia.Logger.warn(log + "\n");
            return 0;
        }

        return shader;
    }

    //-------------------------------------------------------------------------
    // Draws the source texture into the dest framebuffer, optionally flipped
    // vertically; when saveState is set the GL state is restored afterwards.
    final void drawTexture( 
        boolean saveState, 
        boolean flipVertical, 
        FramebufferTarget source, 
        FramebufferTarget dest  )
    {

        GlStateSnapshot glState = null;
        FlagWithIndex vertexAttribState = null; 

        // State is saved only on request; without saveState, the framebuffer, viewport, texture,
        // program and buffer bindings stay changed for the caller.
        if( saveState )
        {
            glState = GlHelper.saveState( source.textureId
                );

            // save the position attribute's state
            vertexAttribState = new FlagWithIndex();
            int[] attrib = new int[1];
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, attrib, 0 );
            // Each query writes attrib[0], so only the enabled flag and, from the last query, the
            // array buffer binding are kept.
            vertexAttribState.flag = attrib[0] != 0;
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE, attrib, 0 );
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE, attrib, 0 );
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED, attrib, 0 );
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE, attrib, 0 );
            GLES20.glGetVertexAttribiv( m_positionAttribute, GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, attrib, 0 );
            vertexAttribState.index = attrib[0];
        }

        // restore framebuffer state to dest
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dest.framebufferId );
        GLES20.glViewport( 0, 0, dest.width, dest.height );

        // bind source texture
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        // Unit 0 matches the sampler value set below.
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, source.textureId );

        // set up state
        GLES20.glUseProgram( m_program );

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, m_vertexBuffer );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, m_indexBuffer );

        // Offset 0 refers to the buffer bound to GL_ARRAY_BUFFER just above, so that binding must
        // come first.
        GLES20.glEnableVertexAttribArray( m_positionAttribute );
        GLES20.glVertexAttribPointer( m_positionAttribute,
                            2, GLES20.GL_FLOAT, false, 0, 0 );

        float[] values = new float[]
        {
             1.0f, 0.0f, 0.0f, 0.0f,
             0.0f, 1.0f, 0.0f, 0.0f,
             0.0f, 0.0f, 1.0f, 0.0f,
             0.0f, 0.0f, 0.0f, 1.0f
        };

        // values is column-major and index 5 is the Y scale, so -1 mirrors Y: the corner at
        // (-1,-1), which samples (0,0), lands at (-1,1).
        if( flipVertical )
        {
            values[5] = -1.0f;
        }

        GLES20.glUniformMatrix4fv(
            m_matrixUniform,
            1, false, values, 0 );

        GLES20.glUniform1i( m_textureUniform, 0 );

        // glDrawArrays reads the four vertices in order, without the index buffer.
        GLES20.glDrawArrays( GLES20.GL_TRIANGLE_STRIP, 0, 4 ); 

        // restore states and vertex attributes
        if( saveState )
        {
            if( vertexAttribState.flag )
            {
                GLES20.glEnableVertexAttribArray( m_positionAttribute );
            }
            else
            {
                GLES20.glDisableVertexAttribArray( m_positionAttribute );
            }
            NorratiaNative.glGetIntegerv( GLES20.GL_ARRAY_BUFFER_BINDING, new int[1], 0 );
            // Restores the saved array buffer binding before GlHelper restores the rest.
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexAttribState.index );
            GlHelper.restoreState( glState, true );
        }
    }
    
    /**
     * GL object names owned by this blitter; 0 means none.
     */
    private int m_vertexShader;
    private int m_fragmentShader;
    private int m_program;
    private int m_vertexBuffer;
    private int m_indexBuffer;

    /**
     * Attribute slot and uniform locations found by initProgram and used by every draw.
     */
    private int m_positionAttribute;
    private int m_textureUniform;
    private int m_matrixUniform;

}
