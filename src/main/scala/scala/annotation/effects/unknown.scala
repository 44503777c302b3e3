/*
 * A result-type marker that latent reads as an effect with the unknown flag set.
 */
package scala.annotation.effects

import scala.annotation.StaticAnnotation

class unknown extends StaticAnnotation
